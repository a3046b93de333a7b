/*
 * Stands in for the renamed Kotlin coroutine runtime and kotlinx.coroutines members that the
 * shrunk files call (DESIGN.md table A); each hands on to the real library.
 */
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

typealias da1 = Continuation<Any?>

interface e83 {
    fun f(scope: Any?, p2: Any?, completion: Any?): Any?
}

abstract class j98(arity: Int, private val completion: da1?) : da1 {
    override val context: CoroutineContext get() = completion?.context ?: EmptyCoroutineContext

    abstract fun invokeSuspend(result: Any?): Any?

    // A failure is handed to invokeSuspend still boxed in its Result, where md.c0 rethrows it.
    override fun resumeWith(result: Result<Any?>) {
        val outcome = runCatching { invokeSuspend(if (result.isFailure) result else result.getOrNull()) }
        if (outcome.getOrNull() !== oc1.COROUTINE_SUSPENDED) completion?.resumeWith(outcome)
    }
}

object oc1 {
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

object md {
    fun c0(result: Any?) {
        if (result is Result<*>) result.exceptionOrNull()?.let { throw it }
    }
}

object va8 {
    fun d(message: String): Nothing = throw IllegalStateException(message)
    fun a(): Nothing = throw NoWhenBranchMatchedException()
}

object bs1 {
    val q = Dispatchers.IO
}

object j49 {
    @Suppress("UNCHECKED_CAST")
    fun Y(context: CoroutineContext, block: (Any?, da1) -> Any?, completion: da1): Any? =
        suspend { withContext(context, block as suspend CoroutineScope.() -> Any?) }
            .startCoroutineUninterceptedOrReturn(completion)
}

object mh1 {
    fun R(continuation: da1): da1 =
        continuation.context[ContinuationInterceptor]?.interceptContinuation(continuation) ?: continuation
}

class ko0(resumeMode: Int, private val delegate: da1) : da1 {
    override val context: CoroutineContext get() = delegate.context
    private var outcome: Result<Any?>? = null
    private var suspended = false
    private var handler: ((Throwable?) -> Unit)? = null
    private var registration: DisposableHandle? = null

    @OptIn(InternalCoroutinesApi::class)
    fun u() {
        registration = context[Job]?.invokeOnCompletion(onCancelling = true) { cause ->
            if (cause != null) {
                handler?.invoke(cause)
                resumeWith(Result.failure(cause as? CancellationException ?: CancellationException(cause.message)))
            }
        }
    }

    fun w(handler: (Throwable?) -> Unit) {
        this.handler = handler
    }

    // Whichever of r and resumeWith comes second decides: an early outcome is returned, a late one resumes delegate.
    fun r(): Any? = synchronized(this) {
        val done = outcome ?: return oc1.COROUTINE_SUSPENDED.also { suspended = true }
        done.getOrThrow()
    }

    override fun resumeWith(result: Result<Any?>) {
        val resumeNow = synchronized(this) {
            if (outcome != null) return
            outcome = result
            suspended
        }
        registration?.dispose()
        if (resumeNow) delegate.resumeWith(result)
    }
}

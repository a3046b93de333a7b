/*
 * Stands in for the parts of the Kotlin coroutine runtime and kotlinx.coroutines that the module
 * calls but that are internal to those libraries (or, for withContext, only callable from a
 * suspend function); each hands on to the real library where one does the work.
 */
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

abstract class SuspendLambda(arity: Int, private val completion: Continuation<Any?>?) : Continuation<Any?> {
    override val context: CoroutineContext get() = completion?.context ?: EmptyCoroutineContext

    abstract fun invokeSuspend(result: Any?): Any?

    // A failure is handed to invokeSuspend still boxed in its Result, where throwOnFailure rethrows it.
    override fun resumeWith(result: Result<Any?>) {
        val outcome = runCatching { invokeSuspend(if (result.isFailure) result else result.getOrNull()) }
        if (outcome.getOrNull() !== COROUTINE_SUSPENDED) completion?.resumeWith(outcome)
    }
}

fun throwOnFailure(result: Any?) {
    if (result is Result<*>) result.exceptionOrNull()?.let { throw it }
}

// withContext as compiled code calls it: the caller's continuation is passed in, and the value or
// the suspension marker comes back.
@Suppress("UNCHECKED_CAST")
fun withContext(context: CoroutineContext, block: (Any?, Continuation<Any?>) -> Any?, completion: Continuation<Any?>): Any? =
    suspend { kotlinx.coroutines.withContext(context, block as suspend CoroutineScope.() -> Any?) }
        .startCoroutineUninterceptedOrReturn(completion)

// The stdlib's intercepted() leaves a continuation that is not its own ContinuationImpl as it is.
fun Continuation<Any?>.intercepted(): Continuation<Any?> =
    context[ContinuationInterceptor]?.interceptContinuation(this) ?: this

class CancellableContinuationImpl(resumeMode: Int, private val delegate: Continuation<Any?>) : Continuation<Any?> {
    override val context: CoroutineContext get() = delegate.context
    private var outcome: Result<Any?>? = null
    private var suspended = false
    private var handler: ((Throwable?) -> Unit)? = null
    private var registration: DisposableHandle? = null

    @OptIn(InternalCoroutinesApi::class)
    fun initCancellability() {
        registration = context[Job]?.invokeOnCompletion(onCancelling = true) { cause ->
            // The cancellation is recorded before the handler runs, so a failure the handler
            // causes (a cancelled call's closed socket) cannot resume in its place.
            if (cause != null) {
                resumeWith(Result.failure(cause as? CancellationException ?: CancellationException(cause.message)))
                handler?.invoke(cause)
            }
        }
    }

    fun invokeOnCancellation(handler: (Throwable?) -> Unit) {
        this.handler = handler
    }

    // Whichever of getResult and resumeWith comes second decides: an early outcome is returned, a late one resumes delegate.
    fun getResult(): Any? = synchronized(this) {
        val done = outcome ?: return COROUTINE_SUSPENDED.also { suspended = true }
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

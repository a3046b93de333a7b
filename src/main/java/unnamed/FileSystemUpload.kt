/*
 * The upload's parts that FileSystemOperationLambda case 10 wires together: the request bodies,
 * the progress listener, the response callback, the cancellation handler and its error.
 */
package unnamed

import expo.modules.filesystem.FileSystemUploadTask
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

class UploadException(message: String, val code: Int) : Exception(message)

// Records the progress of either upload kind on the task.
class UploadProgressListener(val task: FileSystemUploadTask) : (Long, Long) -> Unit {
    override fun invoke(bytesSent: Long, totalBytes: Long) {
        task.bytesSent = bytesSent
        task.totalBytes = totalBytes
    }
}

class CancelUploadHandler(val task: FileSystemUploadTask) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        task.call?.cancel()
    }
}

// A file's body as OkHttp makes it, or another body whose written bytes are reported to a listener.
class UploadRequestBody(private val body: RequestBody, private val listener: UploadProgressListener?) : RequestBody() {
    constructor(file: File, mimeType: String?) : this(file.asRequestBody(mimeType?.toMediaTypeOrNull()), null)

    override fun contentType() = body.contentType()

    override fun contentLength() = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        if (listener == null) return body.writeTo(sink)
        val counting = object : ForwardingSink(sink) {
            var written = 0L

            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                listener(written, contentLength())
            }
        }.buffer()
        body.writeTo(counting)
        counting.flush()
    }
}

class UploadCallback(task: FileSystemUploadTask, val started: AtomicBoolean, val cont: CancellableContinuationImpl) : Callback {
    override fun onResponse(call: Call, response: Response) {
        val answer = response.use {
            mapOf("status" to it.code, "headers" to it.headers.toMap(), "body" to it.body!!.string())
        }
        if (started.compareAndSet(false, true)) cont.resumeWith(Result.success(answer))
    }

    override fun onFailure(call: Call, e: IOException) {
        if (started.compareAndSet(false, true)) cont.resumeWith(Result.failure(e))
    }
}

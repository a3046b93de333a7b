/*
 * The blocking file and download work that FileSystemOperationLambda hands to withContext on
 * Dispatchers.IO. Each block is a SuspendLambda and also the (scope, continuation) function
 * withContext calls: invoke makes a fresh instance with that continuation and runs it, as
 * FileSystemOperationLambda.invoke does.
 */
package unnamed

import expo.modules.filesystem.FileSystemDirectory
import expo.modules.filesystem.FileSystemDownloadTask
import expo.modules.filesystem.FileSystemFile
import expo.modules.filesystem.FileSystemFileHandle
import expo.modules.filesystem.FileSystemPath
import expo.modules.filesystem.FileSystemUploadTask
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.util.Base64
import kotlin.coroutines.Continuation

// index 0 reads the text, 1 the Base64 of the bytes, 2 the bytes.
class ReadFileBlock(val file: FileSystemFile, completion: Continuation<Any?>?, val index: Int) : SuspendLambda(2, completion), (Any?, Continuation<Any?>) -> Any? {
    override fun invoke(scope: Any?, completion: Continuation<Any?>) = ReadFileBlock(file, completion, index).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        throwOnFailure(result)
        val bytes = file.javaFile.readBytes()
        return when (index) {
            0 -> bytes.toString(Charsets.UTF_8)
            1 -> Base64.getEncoder().encodeToString(bytes)
            else -> bytes
        }
    }
}

// index 13 writes a String to a FileSystemFile, 14 a ByteArray through a FileSystemFileHandle.
class WriteBlock(val target: Any, val content: Any, completion: Continuation<Any?>?, val index: Int) : SuspendLambda(2, completion), (Any?, Continuation<Any?>) -> Any? {
    override fun invoke(scope: Any?, completion: Continuation<Any?>) = WriteBlock(target, content, completion, index).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        throwOnFailure(result)
        if (index == 13) (target as FileSystemFile).javaFile.writeText(content as String)
        else (target as FileSystemFileHandle).write(content as ByteArray)
        return Unit
    }
}

class ReadHandleBlock(val handle: FileSystemFileHandle, val length: Long, completion: Continuation<Any?>?) : SuspendLambda(2, completion), (Any?, Continuation<Any?>) -> Any? {
    override fun invoke(scope: Any?, completion: Continuation<Any?>) = ReadHandleBlock(handle, length, completion).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        throwOnFailure(result)
        return handle.read(length)
    }
}

class DownloadBlock(
    val task: FileSystemDownloadTask,
    val request: Request,
    val file: File,
    val resume: Boolean,
    val offset: Long,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), (Any?, Continuation<Any?>) -> Any? {
    override fun invoke(scope: Any?, completion: Continuation<Any?>) = DownloadBlock(task, request, file, resume, offset, completion).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        throwOnFailure(result)
        FileSystemUploadTask.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Download failed with HTTP status ${response.code}")
            // Only a 206 continues the partial file; a 200 to a resume is the whole body again.
            FileOutputStream(file, resume && response.code == 206).use { response.body!!.byteStream().copyTo(it) }
        }
        return file.toURI().toString()
    }
}

fun downloadDestination(path: FileSystemPath, url: URI): File =
    if (path is FileSystemDirectory || path.javaFile.isDirectory) File(path.javaFile, url.path.substringAfterLast('/'))
    else path.javaFile

class InvalidResumeDataException(val code: Int) : IOException("Resume data is not a byte offset")

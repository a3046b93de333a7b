/*
 * Small working replacements for the expo.modules.filesystem types that the operations take
 * (DESIGN.md table C): paths over java.io.File, a file handle, task and option holders.
 */
package expo.modules.filesystem

import okhttp3.Call
import okhttp3.OkHttpClient
import unnamed.hq2
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.coroutines.Continuation

open class FileSystemPath(val file: File) {
    fun i0(permission: hq2) {
        val allowed = when (permission) {
            hq2.READ -> !file.exists() || file.canRead()
            hq2.WRITE -> generateSequence(file) { it.absoluteFile.parentFile }.first { it.exists() }.canWrite()
        }
        if (!allowed) throw SecurityException("Missing $permission permission for $file")
    }

    // Files and directories relocate alike: into an existing directory, else onto the path itself.
    fun b0(destination: FileSystemPath, options: RelocationOptions, continuation: Continuation<Any?>): Any? {
        val target = if (destination.file.isDirectory) File(destination.file, file.name) else destination.file
        if (target.exists()) {
            if (!options.overwrite) throw IOException("$target already exists")
            target.deleteRecursively()
        }
        file.copyRecursively(target)
        return Unit
    }

    fun g0(destination: FileSystemPath, options: RelocationOptions, continuation: Continuation<Any?>): Any? {
        b0(destination, options, continuation)
        file.deleteRecursively()
        return Unit
    }
}

class FileSystemFile(file: File) : FileSystemPath(file) {
    fun d0() = file
}

class FileSystemDirectory(file: File) : FileSystemPath(file)

class FileSystemFileHandle(file: FileSystemFile) {
    private val channel = RandomAccessFile(file.d0(), "rw")

    fun read(length: Long): ByteArray {
        val bytes = ByteArray(minOf(length, channel.length() - channel.filePointer).coerceAtLeast(0).toInt())
        channel.readFully(bytes)
        return bytes
    }

    fun write(bytes: ByteArray) = channel.write(bytes)
}

class FileSystemUploadTask {
    var s: Call? = null
    var t = false
    var bytesSent = 0L
    var totalBytes = 0L

    companion object {
        val w = OkHttpClient()
    }
}

class FileSystemDownloadTask {
    var t = false
    var u = false
    var v: File? = null
    var w = 0L
}

class RelocationOptions(val overwrite: Boolean = false) {
    constructor(overwrite: Boolean, mask: Int, marker: Any?) : this(if ((mask and 1) != 0) false else overwrite)
}

enum class UploadType { BINARY_CONTENT, MULTIPART }

class UploadTaskOptions(
    val headers: Map<String, String>? = null,
    val httpMethod: String = "POST",
    val uploadType: UploadType = UploadType.BINARY_CONTENT,
    val fieldName: String? = null,
    val mimeType: String? = null,
    val parameters: Map<String, String>? = null,
)

class DownloadTaskOptions(val headers: Map<String, String>? = null)

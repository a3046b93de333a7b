/*
 * Small working replacements for the expo.modules.filesystem types that the operations take:
 * paths over java.io.File, a file handle, task and option holders.
 */
package expo.modules.filesystem

import okhttp3.Call
import okhttp3.OkHttpClient
import unnamed.Permission
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.coroutines.Continuation

open class FileSystemPath(val javaFile: File) {
    fun validatePermission(permission: Permission) {
        val allowed = when (permission) {
            Permission.READ -> !javaFile.exists() || javaFile.canRead()
            Permission.WRITE -> generateSequence(javaFile) { it.absoluteFile.parentFile }.first { it.exists() }.canWrite()
        }
        if (!allowed) throw SecurityException("Missing $permission permission for $javaFile")
    }

    // Files and directories relocate alike: into an existing directory, else onto the path itself.
    fun copy(destination: FileSystemPath, options: RelocationOptions, continuation: Continuation<Any?>): Any? {
        val target = if (destination.javaFile.isDirectory) File(destination.javaFile, javaFile.name) else destination.javaFile
        if (target.exists()) {
            if (!options.overwrite) throw IOException("$target already exists")
            target.deleteRecursively()
        }
        javaFile.copyRecursively(target)
        return Unit
    }

    fun move(destination: FileSystemPath, options: RelocationOptions, continuation: Continuation<Any?>): Any? {
        copy(destination, options, continuation)
        javaFile.deleteRecursively()
        return Unit
    }
}

class FileSystemFile(javaFile: File) : FileSystemPath(javaFile)

class FileSystemDirectory(javaFile: File) : FileSystemPath(javaFile)

class FileSystemFileHandle(file: FileSystemFile) {
    private val channel = RandomAccessFile(file.javaFile, "rw")

    fun read(length: Long): ByteArray {
        val bytes = ByteArray(minOf(length, channel.length() - channel.filePointer).coerceAtLeast(0).toInt())
        channel.readFully(bytes)
        return bytes
    }

    fun write(bytes: ByteArray) = channel.write(bytes)
}

class FileSystemUploadTask {
    var call: Call? = null
    var t = false
    var bytesSent = 0L
    var totalBytes = 0L

    companion object {
        val client = OkHttpClient()
    }
}

class FileSystemDownloadTask {
    var t = false
    var u = false
    var destination: File? = null
    var startOffset = 0L
}

class RelocationOptions(val overwrite: Boolean = false)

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

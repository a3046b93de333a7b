/*
 * The start: does the host's part. A file job builds the argument array its case expects and runs
 * FileSystemOperationLambda as the app's module runtime would; size and drag ask the elements for
 * nodes as Compose would.
 */
package unnamed

import expo.modules.filesystem.FileSystemDirectory
import expo.modules.filesystem.FileSystemDownloadTask
import expo.modules.filesystem.FileSystemFile
import expo.modules.filesystem.FileSystemFileHandle
import expo.modules.filesystem.FileSystemPath
import expo.modules.filesystem.FileSystemUploadTask
import expo.modules.filesystem.RelocationOptions
import expo.modules.filesystem.UploadTaskOptions
import expo.modules.filesystem.UploadType
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.URI
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Printed as the whole result when the first argument names no job, including when no arguments
 * are given at all.
 */
private const val JOBS =
    "jobs: text write copy move base64 bytes read-handle write-handle copy-dir move-dir upload resume download size drag"

fun main(args: Array<String>) {
    // The job name is dropped, so input[0] is the job's first operand and every index below counts
    // from there.
    val input = args.drop(1)
    fun file(i: Int) = FileSystemFile(File(input[i]))
    // An existing directory becomes a FileSystemDirectory, and anything else becomes a plain
    // FileSystemPath. This includes a path that does not exist yet.
    fun path(i: Int) = File(input[i]).let { if (it.isDirectory) FileSystemDirectory(it) else FileSystemPath(it) }
    // Overwrite is on only when the argument at i is exactly "overwrite". A missing argument gives
    // false.
    fun options(i: Int) = RelocationOptions(input.getOrNull(i) == "overwrite")
    // The main thread blocks until the case finishes.
    fun run(case: Int, vararg arguments: Any?): Any? = runBlocking {
        // The continuation is passed as the last argument, as compiled suspend calls pass it.
        // `this` is runBlocking's scope. The lambda returns either the finished value or
        // COROUTINE_SUSPENDED, and in the latter case runBlocking waits until c is resumed.
        suspendCoroutineUninterceptedOrReturn { c -> FileSystemOperationLambda(case).invoke(this, arrayOf(*arguments), c) }
    }

    val result = when (args.firstOrNull()) {
        "text" -> run(0, file(0))
        "write" -> run(1, file(0), input[1])
        "copy" -> run(2, file(0), path(1), options(2))
        "move" -> run(3, file(0), path(1), options(2))
        "base64" -> run(4, file(0))
        "bytes" -> run(5, file(0))
        "read-handle" -> run(6, FileSystemFileHandle(file(0)), input[1].toLong())
        "write-handle" -> run(7, FileSystemFileHandle(file(0)), input[1].toByteArray())
        "copy-dir" -> run(8, FileSystemDirectory(File(input[0])), path(1), options(2))
        "move-dir" -> run(9, FileSystemDirectory(File(input[0])), path(1), options(2))
        "upload" -> {
            val task = FileSystemUploadTask()
            // Arguments from index 3 onward are split at their first '=', so "a=1=2" gives key "a"
            // and value "1=2". An argument without '=' gives its whole text as both key and value.
            // A repeated key keeps its last value.
            val parameters = input.drop(3).associate { it.substringBefore('=') to it.substringAfter('=') }
            // The third operand is uppercased before the lookup, so "multipart" selects MULTIPART.
            // A name that matches no UploadType makes valueOf throw IllegalArgumentException.
            val options = UploadTaskOptions(uploadType = UploadType.valueOf(input[2].uppercase()), parameters = parameters)
            val answer = run(10, task, input[0], file(1), options)
            // OkHttp's dispatcher threads would otherwise keep the JVM alive for a minute.
            FileSystemUploadTask.client.dispatcher.executorService.shutdown()
            // These counters are filled in by the upload's progress listener, so they are read
            // only after run returns.
            println("sent ${task.bytesSent} of ${task.totalBytes} bytes")
            answer
        }
        "resume" -> run(11, FileSystemDownloadTask(), URI(input[0]), path(1), input[2], null)
        "download" -> run(12, FileSystemDownloadTask(), URI(input[0]), path(1), null)
        "size" -> {
            val sizes = input.take(4).map { it.toFloat() }
            // The fifth operand is a mask, not a size. In the tests, 5 makes the first and third
            // sizes come out as NaN whatever was passed.
            val node = SizeModifierElement(sizes[0], sizes[1], sizes[2], sizes[3], input[4].toInt(), input.getOrNull(5) == "true").create() as SizeNode
            "minWidth=${node.minWidth} minHeight=${node.minHeight} maxWidth=${node.maxWidth} maxHeight=${node.maxHeight} enforceIncoming=${node.enforceIncoming}"
        }
        "drag" -> {
            val onDragDelta = { _: Float, _: Float -> }
            val node = VerticalDragElement<Unit>(DraggableState(), onDragDelta).create() as DragNode
            // The second element carries a new DraggableState, so the update clears H and counts
            // one invalidation. The expected output is "H=false invalidations=1".
            VerticalDragElement<Unit>(DraggableState(), onDragDelta).update(node)
            "H=${node.H} invalidations=${node.invalidations}"
        }
        else -> JOBS
    }
    // A ByteArray is printed as its list of byte values, since its own toString does not show the
    // contents. A Unit result is printed as "done".
    println(if (result is ByteArray) result.toList() else if (result == Unit) "done" else result)
}

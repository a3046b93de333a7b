/*
 * Runs each FileSystemOperationLambda case the way a host does, on files in a temporary folder
 * and against a MockWebServer on 127.0.0.1.
 */
package unnamed

import expo.modules.filesystem.DownloadTaskOptions
import expo.modules.filesystem.FileSystemDirectory
import expo.modules.filesystem.FileSystemDownloadTask
import expo.modules.filesystem.FileSystemFile
import expo.modules.filesystem.FileSystemFileHandle
import expo.modules.filesystem.FileSystemPath
import expo.modules.filesystem.FileSystemUploadTask
import expo.modules.filesystem.RelocationOptions
import expo.modules.filesystem.UploadTaskOptions
import expo.modules.filesystem.UploadType
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FileSystemOperationLambdaTest {
    @TempDir
    lateinit var dir: File

    /**
     * The server starts on a free loopback port as the instance is built. JUnit builds one
     * instance per test by default, so each test gets its own server, which stop shuts down.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    /**
     * The path ends in data.bin, which becomes the saved file's name when a download targets a
     * directory.
     */
    private val url = "http://127.0.0.1:${server.port}/files/data.bin"

    @AfterEach
    fun stop() = server.shutdown()

    /**
     * The continuation is passed explicitly, as compiled code passes it. The value or
     * COROUTINE_SUSPENDED comes back.
     */
    private suspend fun call(case: Int, vararg args: Any?): Any? =
        suspendCoroutineUninterceptedOrReturn { c -> FileSystemOperationLambda(case).invoke(this, arrayOf(*args), c) }

    private fun run(case: Int, vararg args: Any?) = runBlocking { call(case, *args) }

    /**
     * The file is written only when text is given. Otherwise the File is returned without being
     * created, which the missing-file upload relies on.
     */
    private fun file(name: String, text: String? = null) =
        File(dir, name).also { if (text != null) it.writeText(text) }

    @Test
    fun readsTextBase64AndBytes() {
        val source = FileSystemFile(file("a.txt", "héllo"))
        // Cases 0, 4 and 5 read the same file as text, as Base64 of its UTF-8 bytes and as raw
        // bytes. The é takes two bytes.
        assertEquals("héllo", run(0, source))
        assertEquals("aMOpbGxv", run(4, source))
        assertContentEquals("héllo".toByteArray(), run(5, source) as ByteArray)
    }

    @Test
    fun writesText() {
        val target = file("new.txt")
        run(1, FileSystemFile(target), "first")
        run(1, FileSystemFile(target), "second")
        // Each write replaces the contents rather than appending.
        assertEquals("second", target.readText())
    }

    @Test
    fun copiesAndMovesFileRefusingAnExistingTargetByDefault() {
        val source = file("a.txt", "new")
        val target = file("b.txt", "old")
        // With null options an existing target is refused, and the target keeps its old text.
        assertFailsWith<Exception> { run(2, FileSystemFile(source), FileSystemPath(target), null) }
        assertEquals("old", target.readText())
        // With overwrite the old target is deleted before the copy, and the case returns Unit.
        assertEquals(Unit, run(2, FileSystemFile(source), FileSystemPath(target), RelocationOptions(true)))
        assertEquals("new", target.readText())

        val sub = File(dir, "sub").apply { mkdir() }
        // Moving into an existing directory puts the file at sub/a.txt and deletes the source.
        run(3, FileSystemFile(source), FileSystemDirectory(sub), null)
        assertFalse(source.exists())
        assertEquals("new", File(sub, "a.txt").readText())
    }

    @Test
    fun readsAndWritesThroughHandle() {
        val target = file("h.bin", "abcdef")
        val handle = FileSystemFileHandle(FileSystemFile(target))
        // The length arrives as the Double 4.9 and reads 4 bytes, "abcd". The handle's position is
        // left at 4.
        assertContentEquals("abcd".toByteArray(), run(6, handle, 4.9) as ByteArray)
        // The write starts at position 4, so "XYZ" replaces "ef" and extends the file to
        // "abcdXYZ".
        assertEquals(Unit, run(7, handle, "XYZ".toByteArray()))
        assertEquals("abcdXYZ", target.readText())
    }

    @Test
    fun copiesAndMovesDirectoryTree() {
        val tree = File(dir, "tree/inner").apply { mkdirs() }
        File(tree, "f.txt").writeText("deep")
        val copy = File(dir, "copy")
        // The destination does not exist, so it becomes the copy itself, and inner/f.txt sits
        // directly under copy.
        run(8, FileSystemDirectory(tree.parentFile), FileSystemPath(copy), null)
        assertEquals("deep", File(copy, "inner/f.txt").readText())

        // The destination is now an existing directory, so the tree lands under copy/tree and the
        // original is removed.
        run(9, FileSystemDirectory(tree.parentFile), FileSystemDirectory(copy), null)
        assertFalse(tree.parentFile.exists())
        assertEquals("deep", File(copy, "tree/inner/f.txt").readText())
    }

    @Test
    fun uploadsMultipartWithFieldsBeforeTheFile() {
        // The result map carries the status, the headers and the body of this response.
        server.enqueue(MockResponse().setResponseCode(201).setHeader("X-Id", "7").setBody("stored"))
        val options = UploadTaskOptions(uploadType = UploadType.MULTIPART, parameters = mapOf("a" to "1", "b" to "2"))
        val result = run(10, FileSystemUploadTask(), url, FileSystemFile(file("photo.txt", "PIXELS")), options) as Map<*, *>
        assertEquals(201, result["status"])
        assertEquals("stored", result["body"])
        assertEquals("7", (result["headers"] as Map<*, *>)["X-Id"])

        val body = server.takeRequest().body.readUtf8()
        val file = body.indexOf("name=\"photo.txt\"; filename=\"photo.txt\"")
        // Field parts a and b must come before the file part. The file part is named after the
        // file because no fieldName is set.
        assertTrue(body.indexOf("name=\"a\"") in 0 until file && body.indexOf("name=\"b\"") in 0 until file)
        assertTrue(body.contains("Content-Type: text/plain") && body.contains("PIXELS"))
    }

    @Test
    fun uploadsBinaryContentWithHeadersAndProgress() {
        server.enqueue(MockResponse().setBody("ok"))
        val task = FileSystemUploadTask()
        // The default upload type sends the file's bytes as the raw request body.
        val options = UploadTaskOptions(headers = mapOf("X-Token" to "t"), httpMethod = "PUT")
        assertEquals("ok", (run(10, task, url, FileSystemFile(file("raw.bin", "0123456789")), options) as Map<*, *>)["body"])

        val request = server.takeRequest()
        assertEquals("PUT", request.method)
        assertEquals("t", request.getHeader("X-Token"))
        assertEquals("0123456789", request.body.readUtf8())
        // The progress listener's last report holds bytes sent and total length, both equal to the
        // 10-byte file.
        assertEquals(10L, task.bytesSent)
        assertEquals(10L, task.totalBytes)
        assertTrue(task.call!!.isExecuted())
    }

    @Test
    fun uploadOfMissingFileThrowsBeforeAnyRequest() {
        // A missing file fails with UploadException before any request reaches the server.
        val e = assertFailsWith<UploadException> { run(10, FileSystemUploadTask(), url, FileSystemFile(file("none")), UploadTaskOptions()) }
        assertEquals("File does not exist", e.message)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun cancellingTheCallerCancelsTheUpload() = runBlocking {
        // NO_RESPONSE leaves the call pending, so the cancellation arrives while the upload still
        // waits.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val task = FileSystemUploadTask()
        // UNDISPATCHED runs the upload until its first suspension before async returns, so the
        // call is already issued.
        val upload = async(start = CoroutineStart.UNDISPATCHED) {
            call(10, task, url, FileSystemFile(file("big.bin", "x")), UploadTaskOptions())
        }
        // Waiting for the request, for up to 5 seconds, ensures task.call exists before the
        // cancel.
        server.takeRequest(5, TimeUnit.SECONDS)
        upload.cancel()
        // yield lets the cancellation complete before the checks.
        yield()
        assertTrue(upload.isCancelled)
        // Cancelling the caller also cancels the HTTP call held on the task.
        assertTrue(task.call!!.isCanceled())
    }

    @Test
    fun downloadsIntoDirectoryAndFailsOnErrorStatus() {
        server.enqueue(MockResponse().setBody("payload"))
        // The second queued response, a 404, answers the second download below.
        server.enqueue(MockResponse().setResponseCode(404))
        val task = FileSystemDownloadTask()
        val options = DownloadTaskOptions(mapOf("X-Token" to "t"))
        val result = run(12, task, URI(url), FileSystemDirectory(dir), options)
        val saved = File(dir, "data.bin")
        assertEquals(saved.toURI().toString(), result)
        assertEquals("payload", saved.readText())
        // A fresh download records its destination and a start offset of 0, and it sends no Range
        // header.
        assertEquals(saved, task.destination)
        assertEquals(0L, task.startOffset)
        val request = server.takeRequest()
        assertEquals("t", request.getHeader("X-Token"))
        assertNull(request.getHeader("Range"))

        val e = assertFailsWith<Exception> { run(12, task, URI(url), FileSystemPath(file("other.bin")), null) }
        // An error status fails the case with a message that includes the code.
        assertTrue(e.message!!.contains("404"))
    }

    @Test
    fun resumesByAppendingAfterExistingBytes() {
        // A 206 makes the download append to the partial file instead of replacing it.
        server.enqueue(MockResponse().setResponseCode(206).setBody("world"))
        val partial = file("part.bin", "hello ")
        val task = FileSystemDownloadTask()
        // Resume data "6" is the byte offset, and "hello " is 6 bytes long. The request asks for
        // bytes=6- and the file ends up as "hello world".
        run(11, task, URI(url), FileSystemPath(partial), "6", null)
        assertEquals("bytes=6-", server.takeRequest().getHeader("Range"))
        assertEquals("hello world", partial.readText())
        assertEquals(6L, task.startOffset)
    }

    @Test
    fun resumeDataThatIsNoNumberThrowsWithoutRequest() {
        // Resume data that is not a number throws InvalidResumeDataException before any request is
        // made.
        assertFailsWith<InvalidResumeDataException> { run(11, FileSystemDownloadTask(), URI(url), FileSystemDirectory(dir), "abc", null) }
        assertEquals(0, server.requestCount)
    }
}

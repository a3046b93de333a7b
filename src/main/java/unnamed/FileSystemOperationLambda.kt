/*
 * Runs one of thirteen file-system operations as a two-step resumable state machine keyed by
 * caseIndex. invoke creates a fresh instance with the same caseIndex, gives it the argument array
 * and starts invokeSuspend. At label 0, invokeSuspend unpacks the arguments, clears them, sets
 * label to 1 and starts the work, returning the suspension marker if that work suspends. A later
 * resume lands in the label 1 branch, which returns the delivered value, or Unit for the relocation
 * and byte-write cases. Cases cover ReadFileBlock and WriteBlock calls on a file or handle, copy
 * and move relocation of files and directories, a multipart or binary upload tracked by
 * FileSystemUploadTask, and downloads that start fresh or continue from a byte offset.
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

import kotlinx.coroutines.Dispatchers
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.connection.RealCall
import okhttp3.internal.toImmutableList
import okio.ByteString.Companion.encodeUtf8
import java.net.URI
import java.net.URLConnection
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

// Suspend lambda whose body is selected by caseIndex; arguments holds the captured call parameters.
class FileSystemOperationLambda(
    arity: Int,
    completion: Continuation<Any?>?,
    val caseIndex: Int,
) : SuspendLambda(arity, completion), (Any?, Any?, Any?) -> Any? {
    /**
     * Resume point: 0 means the operation has not started, 1 means it has started and the next
     * invokeSuspend only hands back the delivered result; any other value falls through to the
     * error branch of the active case.
     */
    var label: Int = 0
    /**
     * Filled by invoke before the first invokeSuspend and set back to null once unpacked, so a
     * suspended instance no longer references the caller's objects; the label 0 branches
     * dereference it with !!, so it must be set before the first invokeSuspend call.
     */
    var arguments: Array<Any?>? = null

    /**
     * Arity 3 with no completion; invoke never runs on this instance's own state but builds a new
     * one, so this form works as a reusable template.
     */
    constructor(caseIndex: Int) : this(3, null, caseIndex)

    /**
     * argumentArray must be an Array<Any?> laid out as the chosen case expects, for example case 10
     * expects task, URL string, file and options in that order; scope is not read. A new instance
     * per call keeps label and arguments separate when the same template is invoked several times.
     */
    override fun invoke(scope: Any?, argumentArray: Any?, completion: Any?): Any? {
        val args = argumentArray as Array<Any?>
        val cont = completion as Continuation<Any?>
        // Indexes 0 to 11 map to themselves; any other value, including a negative one, becomes
        // 12, the fresh-download case.
        val continuation = when (caseIndex) {
            0 -> FileSystemOperationLambda(3, cont, 0)
            1 -> FileSystemOperationLambda(3, cont, 1)
            2 -> FileSystemOperationLambda(3, cont, 2)
            3 -> FileSystemOperationLambda(3, cont, 3)
            4 -> FileSystemOperationLambda(3, cont, 4)
            5 -> FileSystemOperationLambda(3, cont, 5)
            6 -> FileSystemOperationLambda(3, cont, 6)
            7 -> FileSystemOperationLambda(3, cont, 7)
            8 -> FileSystemOperationLambda(3, cont, 8)
            9 -> FileSystemOperationLambda(3, cont, 9)
            10 -> FileSystemOperationLambda(3, cont, 10)
            11 -> FileSystemOperationLambda(3, cont, 11)
            else -> FileSystemOperationLambda(3, cont, 12)
        }
        continuation.arguments = args
        // Unit is passed as the result because there is no earlier step whose value could be
        // delivered at label 0.
        return continuation.invokeSuspend(Unit)
    }

    public override fun invokeSuspend(result: Any?): Any? {
        val args = arguments
        // Every case keeps the same order: unpack arguments, clear them, set label to 1, then
        // start the work, so that a resume triggered while the work is running already finds label
        // 1.
        when (caseIndex) {
            0 -> {
                if (label == 0) {
                    throwOnFailure(result)
                    val file = args!![0] as FileSystemFile
                    val call = ReadFileBlock(file, null, 0)
                    arguments = null
                    // label must change before the call, because the callee may resume this object
                    // before returning, and that resume has to take the label 1 branch.
                    label = 1
                    return withContext(Dispatchers.IO, call, this)
                } else if (label == 1) {
                    throwOnFailure(result)
                    return result
                }
                // Reached only when label is neither 0 nor 1.
                error("call to 'resume' before 'invoke' with coroutine")
            }
            1 -> {
                if (label == 0) {
                    throwOnFailure(result)
                    val file = args!![0] as FileSystemFile
                    val content = args[1] as String
                    val call = WriteBlock(file, content, null, 13)
                    arguments = null
                    label = 1
                    return withContext(Dispatchers.IO, call, this)
                } else if (label == 1) {
                    throwOnFailure(result)
                    return result
                }
                error("call to 'resume' before 'invoke' with coroutine")
            }
            // Cases 2 and 3 unpack identically and differ only in whether copy or move is called
            // on the file.
            2, 3 -> {
                if (label == 0) {
                    throwOnFailure(result)
                    val file = args!![0] as FileSystemFile
                    val destination = args[1] as FileSystemPath
                    // A null options argument is replaced by RelocationOptions(); a
                    // supplied one is passed through as is.
                    val options = args[2] as RelocationOptions?

                    val optionsOrDefault = options ?: RelocationOptions()
                    arguments = null
                    label = 1
                    val r = if (caseIndex == 2) file.copy(destination, optionsOrDefault, this)
                            else file.move(destination, optionsOrDefault, this)
                    // Only the suspension marker is propagated; any other value returned by copy or
                    // move is dropped.
                    if (r == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                } else if (label == 1) {
                    throwOnFailure(result)
                } else {
                    error("call to 'resume' before 'invoke' with coroutine")
                }
                // Both the immediate path and the resume path end here, so these cases yield Unit
                // unless label was invalid.
                return Unit
            }
            4 -> {
                if (label == 0) {
                    throwOnFailure(result)
                    val file = args!![0] as FileSystemFile
                    val call = ReadFileBlock(file, null, 1)
                    arguments = null
                    label = 1
                    return withContext(Dispatchers.IO, call, this)
                } else if (label == 1) {
                    throwOnFailure(result)
                    return result
                }
                error("call to 'resume' before 'invoke' with coroutine")
            }
            5 -> {
                if (label == 0) {
                    throwOnFailure(result)
                    val file = args!![0] as FileSystemFile
                    val call = ReadFileBlock(file, null, 2)
                    arguments = null
                    label = 1
                    return withContext(Dispatchers.IO, call, this)
                } else if (label == 1) {
                    throwOnFailure(result)
                    return result
                }
                error("call to 'resume' before 'invoke' with coroutine")
            }
            6 -> {
                if (label == 0) {
                    throwOnFailure(result)
                    val handle = args!![0] as FileSystemFileHandle
                    // Any Number is accepted and truncated by toLong, so a Double 3.9 becomes 3.
                    val byteCount = (args[1] as Number).toLong()
                    val call = ReadHandleBlock(handle, byteCount, null)
                    arguments = null
                    label = 1
                    return withContext(Dispatchers.IO, call, this)
                } else if (label == 1) {
                    throwOnFailure(result)
                    return result
                }
                error("call to 'resume' before 'invoke' with coroutine")
            }
            7 -> {
                if (label == 0) {
                    throwOnFailure(result)
                    val handle = args!![0] as FileSystemFileHandle
                    val content = args[1] as ByteArray
                    val call = WriteBlock(handle, content, null, 14)
                    arguments = null
                    label = 1
                    val r = withContext(Dispatchers.IO, call, this)
                    // As in cases 2 and 3, the value of the write is discarded and the case
                    // returns Unit.
                    if (r == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                } else if (label == 1) {
                    throwOnFailure(result)
                } else {
                    error("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // Directory counterpart of cases 2 and 3, with the same default options and the same
            // copy/move split on caseIndex.
            8, 9 -> {
                if (label == 0) {
                    throwOnFailure(result)
                    val directory = args!![0] as FileSystemDirectory
                    val destination = args[1] as FileSystemPath
                    val options = args[2] as RelocationOptions?

                    val optionsOrDefault = options ?: RelocationOptions()
                    arguments = null
                    label = 1
                    val r = if (caseIndex == 8)
                        directory.copy(destination, optionsOrDefault, this)
                    else
                        directory.move(destination, optionsOrDefault, this)
                    if (r == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                } else if (label == 1) {
                    throwOnFailure(result)
                } else {
                    error("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            10 -> {
                if (label == 0) {
                    throwOnFailure(result)
                    val task        = args!![0] as FileSystemUploadTask
                    val urlString   = args[1] as String
                    val file        = args[2] as FileSystemFile
                    val options     = args[3] as UploadTaskOptions
                    arguments = null
                    label = 1
                    // validatePermission is called with Permission.READ before the request is
                    // built, and the existence check that follows throws UploadException for a
                    // missing file, so no request is made in either failure.
                    file.validatePermission(Permission.READ)
                    task.t = false
                    val nativeFile = file.javaFile
                    if (!nativeFile.exists()) {
                        throw UploadException("File does not exist", 15)
                    }
                    // requestBody is chosen by uploadType: MULTIPART builds a form body with a
                    // random UUID boundary and BINARY_CONTENT wraps the file alone.
                    val requestBody = when (options.uploadType) {
                        UploadType.MULTIPART -> {
                            val boundary = UUID.randomUUID().toString()
                            val boundaryBytes = boundary.encodeUtf8()
                            val parts = ArrayList<MultipartBody.Part>()
                            val multipart = MultipartBody.FORM

                            // The form body is built only when MultipartBody.FORM has "multipart"
                            // as its type; otherwise an IllegalArgumentException names that value.
                            if (multipart.type == "multipart") {
                                val params = options.parameters
                                // Each parameter becomes a part without a filename and is added
                                // before the file part, so form fields precede the file in the
                                // body.
                                params?.forEach { (name, value) ->
                                    parts.add(MultipartBody.Part.createFormData(name, null, value.toRequestBody(null)))
                                }

                                // filename
                                val filename = nativeFile.fileName ?: "upload"

                                // mime type
                                val mimeType = options.mimeType
                                    ?: nativeFile.type
                                    ?: URLConnection.guessContentTypeFromName(filename) ?: "application/octet-stream"

                                // The form field name falls back to the file name, e.g. no
                                // fieldName and a file named photo.jpg gives a field named
                                // photo.jpg.
                                val fileField =
                                    options.fieldName ?: filename

                                // The mimeType resolved above tries the explicit option, then the
                                // file's own type, then a guess from the file name's extension,
                                // and finally application/octet-stream.
                                val part = UploadRequestBody(nativeFile, mimeType)

                                parts.add(
                                    MultipartBody.Part.createFormData(
                                        fileField,
                                        filename,
                                        part
                                    )
                                )

                                // build body
                                if (parts.isNotEmpty()) {
                                    // The part list is combined with the boundary bytes and
                                    // MultipartBody.FORM, and the result is paired with an
                                    // UploadProgressListener, just as the binary branch pairs its
                                    // body with one.
                                    val body = parts.toImmutableList()
                                    UploadRequestBody(
                                        MultipartBody(boundaryBytes, multipart, body),
                                        UploadProgressListener(task)
                                    )
                                } else {
                                    error("Multipart body must have at least one part.")
                                }
                            } else {
                                throw IllegalArgumentException("multipart != $multipart")
                            }
                        }
                        UploadType.BINARY_CONTENT -> {
                            UploadRequestBody(
                                UploadRequestBody(nativeFile,
                                    null
                                ),
                                UploadProgressListener(task)
                            )
                        }
                    }

                    // Build and fire the request.
                    val requestBuilder = Request.Builder().apply {
                        // Headers from options are applied after the URL and before the method,
                        // and each pair is passed to addHeader in map iteration order.
                        url(urlString)
                        options.headers?.forEach { (k, v) -> addHeader(k, v) }
                        method(options.httpMethod, requestBody)
                    }

                    val request = requestBuilder.build()

                    // The request's outcome comes back through cont rather than through this
                    // method's return value; initCancellability is called on it before the request
                    // is handed off.
                    val cont = CancellableContinuationImpl(1, intercepted())
                    cont.initCancellability()

                    // Shared with the UploadCallback built below.
                    val started = AtomicBoolean(false)
                    // The call is stored in task.call before it is enqueued with the
                    // UploadCallback, so the task already holds it while the request runs.
                    val okhttpcall = RealCall(FileSystemUploadTask.client, request, false)
                    task.call = okhttpcall
                    okhttpcall.enqueue(
                        UploadCallback(
                            task,
                            started,
                            cont
                        )
                    )

                    // The CancelUploadHandler is given to cont.invokeOnCancellation only after the
                    // call has been enqueued.
                    cont.invokeOnCancellation(CancelUploadHandler(task))

                    // When getResult reports suspension, the response arrives later through the
                    // label 1 branch.
                    return cont.getResult()

                } else if (label == 1) {
                    throwOnFailure(result)
                    return result
                }
                error("call to 'resume' before 'invoke' with coroutine")
            }
            11 -> {
                if (label == 0) {
                    throwOnFailure(result)
                    val task      = args!![0] as FileSystemDownloadTask
                    val url       = args[1] as URI
                    val directory = args[2] as FileSystemPath
                    val resumeData= args[3] as String
                    val options   = args[4] as DownloadTaskOptions?
                    directory.validatePermission(Permission.WRITE)

                    // Unlike the upload case, validatePermission runs before arguments are cleared
                    // and before label changes, so a throw from it leaves label at 0.
                    arguments = null
                    label = 1
                    task.t = false
                    task.u = false
                    // resumeData must be a decimal byte count: "1024" gives an offset of 1024 and
                    // a Range header of bytes=1024-, while "abc" throws
                    // InvalidResumeDataException(14) in place of the NumberFormatException.
                    val resumeDataLong = try {
                        resumeData.toLong()
                    } catch (e: NumberFormatException) {
                        throw InvalidResumeDataException(14)
                    }
                    // The starting offset and the destination from downloadDestination(directory,
                    // url) are both set on the task before the request is built.
                    task.startOffset = resumeDataLong
                    val file = downloadDestination(directory, url)
                    task.destination = file
                    val requestBuilder = Request.Builder()
                    requestBuilder.url(url.toString())
                    requestBuilder.addHeader("Range", "bytes=${resumeDataLong}-")

                    // Caller headers are applied after Range, so a caller-supplied Range is added
                    // after the computed one.
                    options?.headers?.forEach { (key, value) ->
                        requestBuilder.addHeader(key, value)
                    }
                    val request = requestBuilder.build()
                    // DownloadBlock receives true and the parsed offset here, against false and 0L
                    // in the fresh-download case.
                    return withContext(
                        Dispatchers.IO,
                        DownloadBlock(task, request, file, true, resumeDataLong, null),
                        this
                    )
                } else if (label == 1) {
                    throwOnFailure(result)
                    return result
                }
                error("call to 'resume' before 'invoke' with coroutine")
            }
            else -> {
                // Fresh download: the same steps as case 11 but with no resumeData argument, so
                // options sits at index 3, task.startOffset is reset to 0 and no Range header is
                // added.
                if (label == 0) {
                    throwOnFailure(result)
                    val task      = args!![0] as FileSystemDownloadTask
                    val url       = args[1] as URI
                    val directory = args[2] as FileSystemPath
                    val options   = args[3] as DownloadTaskOptions?
                    directory.validatePermission(Permission.WRITE)

                    arguments = null
                    label = 1
                    task.t = false
                    task.u = false
                    task.startOffset = 0L
                    val file = downloadDestination(directory, url)
                    task.destination = file
                    val requestBuilder = Request.Builder()
                    requestBuilder.url(url.toString())
                    options?.headers?.forEach { (key, value) ->
                        requestBuilder.addHeader(key, value)
                    }
                    val request = requestBuilder.build()
                    return withContext(
                        Dispatchers.IO,
                        DownloadBlock(task, request, file, false, 0L, null),
                        this
                    )
                } else if (label == 1) {
                    throwOnFailure(result)
                    return result
                }
                error("call to 'resume' before 'invoke' with coroutine")
            }
        }
    }
}

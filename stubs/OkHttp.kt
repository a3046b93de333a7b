/*
 * Stands in for OkHttp's MultipartBody constructor, which OkHttp keeps internal: the upload calls
 * it with a boundary, a type and the parts, and this builds the same body through
 * MultipartBody.Builder.
 */
package unnamed

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.ByteString

operator fun MultipartBody.Companion.invoke(boundary: ByteString, type: MediaType, parts: List<MultipartBody.Part>): RequestBody =
    MultipartBody.Builder(boundary.utf8()).setType(type).apply { parts.forEach { addPart(it) } }.build()

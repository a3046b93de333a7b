/*
 * Stands in for the renamed OkHttp and Okio members that the shrunk files call (DESIGN.md
 * table D); each hands on to the real library.
 */
package unnamed

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8

typealias u33 = MultipartBody.Part

fun MultipartBody.Part.Companion.u(name: String, filename: String?, body: RequestBody): u33 =
    createFormData(name, filename, body)

val MediaType.b: String get() = type

object fg3 {
    fun P(text: String): ByteString = text.encodeUtf8()
}

object a07 {
    fun b(content: String, type: MediaType?): RequestBody = content.toRequestBody(type)
}

// MultipartBody cannot be subclassed, so bi5 builds one through its Builder.
object bi5 {
    val f: MediaType = MultipartBody.FORM

    operator fun invoke(boundary: ByteString, type: MediaType, parts: List<u33>): RequestBody =
        MultipartBody.Builder(boundary.utf8()).setType(type).apply { parts.forEach { addPart(it) } }.build()
}

object d49 {
    fun <T> w(list: List<T>): List<T> = java.util.List.copyOf(list)
}

object c75 {
    fun l(message: String, value: Any?): Nothing = throw IllegalArgumentException(message + value)
}

class rp1(kind: Int) : Request.Builder() {
    fun p(url: String) = url(url)
    fun e(name: String, value: String) = addHeader(name, value)
    fun m(method: String, body: RequestBody?) = method(method, body)
    fun f() = build()
}

class tt6(client: OkHttpClient, request: Request, forWebSocket: Boolean) : Call by client.newCall(request) {
    fun e(callback: Callback) = enqueue(callback)
}

/*
 * Wraps a supplied content type string, length and buffered source as an OkHttp ResponseBody. The
 * media type is parsed on every contentType call, and a null string gives a null type.
 */
package unnamed

import com.squareup.okhttp.MediaType
import com.squareup.okhttp.ResponseBody
import okio.BufferedSource

class RawResponseBody(
    private val contentTypeString: String?,
    private val contentLengthValue: Long,
    private val bodySource: BufferedSource) : ResponseBody() {

    override fun contentLength(): Long {
        return contentLengthValue
    }

    override fun contentType(): MediaType? {
        return contentTypeString?.let { MediaType.parse(it) }
    }

    override fun source(): BufferedSource {
        return bodySource
    }
}

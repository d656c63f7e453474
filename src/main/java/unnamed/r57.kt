package unnamed

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** The request-body factory the speech requests use in place of okhttp's RequestBody.create. */
class r57 {
    companion object Companion {
        /** A body of [content] as text (UTF-8 unless [type] names a charset). */
        fun h(content: String, type: MediaType?): RequestBody = content.toRequestBody(type)

        /** A body of the raw [content] bytes. */
        fun r(content: ByteArray, type: MediaType?): RequestBody = content.toRequestBody(type)
    }
}

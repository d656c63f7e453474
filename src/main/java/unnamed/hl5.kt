package unnamed

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

/** The media-type parser the speech requests use in place of okhttp's MediaType.get: hl5.e.c("application/json"). */
object hl5 {
    @JvmField
    val e = Parser

    object Parser {
        /** [type] (e.g. "application/json; charset=utf-8") as an okhttp MediaType; throws on a malformed type. */
        fun c(type: String): MediaType = type.toMediaType()
    }
}

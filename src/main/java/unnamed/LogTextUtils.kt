package unnamed

/**
 * Text helpers for log and event values.
 */
object LogTextUtils {
    /** [text] cut to at most [maxLength] characters. */
    @JvmStatic
    fun truncate(text: String, maxLength: Int): String =
        if (text.length <= maxLength) text else text.substring(0, maxLength)
}

package unnamed

/** Reads numbers from the strings the gateway sends. */
object StringNumberUtils {
    /** The number in [text] (surrounding blanks ignored), or null when it is not one. */
    fun toFloatOrNull(text: String): Float? = text.trim().toFloatOrNull()

    /** The decimal number in [text], or null when it is not one. */
    fun parseBigDecimalOrNull(text: String): java.math.BigDecimal? = text.trim().toBigDecimalOrNull()
}

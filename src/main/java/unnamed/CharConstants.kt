package unnamed

object CharConstants {
    /**
     * Character MIN_VALUE.
     */
    const val MIN_VALUE: Char = '\u0000'

    /**
     * Character MAX_VALUE.
     */
    const val MAX_VALUE: Char = '\uFFFF'

    /**
     * Character MIN_HIGH_SURROGATE.
     */
    const val MIN_HIGH_SURROGATE = '\uD800'

    /**
     * Character MAX_HIGH_SURROGATE.
     */
    const val MAX_HIGH_SURROGATE = '\uDBFF'

    /**
     * Character MIN_LOW_SURROGATE.
     */
    const val MIN_LOW_SURROGATE = '\uDC00'

    /**
     * Character MAX_LOW_SURROGATE.
     */
    const val MAX_LOW_SURROGATE = '\uDFFF'

    /**
     * Character MIN_SURROGATE.
     */
    const val MIN_SURROGATE = '\uD800'

    /**
     * Character MAX_SURROGATE.
     */
    const val MAX_SURROGATE = '\uDFFF'

    /**
     * The Character MIN_RADIX.
     */
    const val MIN_RADIX: Int = 2

    @JvmStatic
    @SinceKotlin("1.3")
    fun reservedA() {
    }

    @JvmStatic
    @SinceKotlin("1.3")
    fun reservedB() {
    }

    @JvmStatic
    @SinceKotlin("1.3")
    fun reservedC() {
    }

    @JvmStatic
    @SinceKotlin("1.3")
    fun reservedD() {
    }

    /**
     * The Character HEX_RADIX.
     */
    const val HEX_RADIX: Int = 16
}

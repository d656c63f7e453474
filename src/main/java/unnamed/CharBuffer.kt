package unnamed

/**
 * Collects chars into an array of fixed capacity.
 */
internal class CharBuffer(size: Int) : SpreadArgsBuilder<CharArray>(size) {
    @JvmField
    val array: CharArray = CharArray(size)

    fun append(value: Char) {
        // Appending past the constructor size throws ArrayIndexOutOfBoundsException.
        array[position++] = value
    }

    override fun sizeOf(spreadArgument: CharArray): Int = spreadArgument.size

    fun toCharArray(): CharArray = toArray(array, CharArray(totalSize()))
}

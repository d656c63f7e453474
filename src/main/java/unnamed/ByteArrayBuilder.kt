/*
 * Collects bytes into a fixed buffer of the given size; a write past that size throws
 * ArrayIndexOutOfBoundsException.
 */
package unnamed

internal class ByteArrayBuilder(size: Int) : SpreadArgsBuilder<ByteArray>(size) {
    private val buffer = ByteArray(size)

    fun writeByte(byte: Byte) {
        buffer[position++] = byte
    }

    override fun sizeOf(array: ByteArray): Int = array.size

    fun toByteArray(): ByteArray = toArray(buffer, ByteArray(totalSize()))
}

/*
 * Collects floats in call order into an array preallocated at the given size. The array is copied
 * out through the base class's position, totalSize and toArray, which measure it with sizeOf.
 * Pushing more than size values throws ArrayIndexOutOfBoundsException.
 */
package unnamed

/**
 * 按顺序累积 float 值的缓冲区。
 */
class GrowableFloatBuffer(size: Int) : SpreadArgsBuilder<FloatArray>(size) {

    private val buffer: FloatArray = FloatArray(size)

    /**
     * 在当前位置写入一个值，并后移位置。
     */
    fun push(value: Float) {
        buffer[position++] = value
    }

    /**
     * 返回数组长度。
     */
    override fun sizeOf(spreadArgument: FloatArray): Int = spreadArgument.size

    /**
     * 将累积的数据复制到新的 FloatArray 并返回。
     */
    fun toArray(): FloatArray {
        return toArray(buffer, FloatArray(totalSize()))
    }
}

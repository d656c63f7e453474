package unnamed

/**
 * Collects [Double] values into a spread argument array.
 */
class DoubleBuffer(size: Int) : SpreadArgsBuilder<DoubleArray>(size) {
    private val values: DoubleArray = DoubleArray(size)

    fun append(value: Double) {
        // At most size values fit. The write goes to the current position, then it advances.
        values[position++] = value
    }

    override fun sizeOf(args: DoubleArray) = args.size
    fun toArray(): DoubleArray = toArray(values, DoubleArray(totalSize()))
}

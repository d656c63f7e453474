/*
 * Presents a ByteArray as a Collection of UByte, converting each byte on every read and write so
 * the signed storage is seen as 0..255. Size, emptiness and membership go straight to the backing
 * array, and the iterator walks it from index 0. As an inline value class it holds nothing but
 * that array.
 */
package unnamed

@ExperimentalUnsignedTypes
@JvmInline
@SinceKotlin("1.3")
value class UByteArrayView @ExperimentalUnsignedTypes @PublishedApi internal constructor(@PublishedApi internal val storage: ByteArray) : Collection<UByte> {
    /**
     * Zero-filled array of the given length.
     */
    constructor(size: Int) : this(ByteArray(size))

    override val size: Int
        get() = storage.size

    override fun iterator(): kotlin.collections.Iterator<UByte> {
        return Iterator(storage)
    }

    /**
     * Returns `true` if this array is empty, `false` otherwise.
     */
    override fun isEmpty(): Boolean = storage.isEmpty()

    class Iterator(private val array: ByteArray) : kotlin.collections.Iterator<UByte> {
        private var index = 0

        override fun hasNext() = index < array.size

        override fun next(): UByte {
            // The message carries the index that ran past the end.
            if (index >= array.size) throw NoSuchElementException(index.toString())
            // Example: stored byte -1 reads as 255u.
            return array[index++].toUByte()
        }
    }

    operator fun get(index: Int) : UByte {
        return storage[index].toUByte()
    }

    fun set(index: Int, value: UByte) {
        // Example: 200u is stored as -56.
        storage[index] = value.toByte()
    }

    override fun contains(element: UByte): Boolean {
        return storage.contains(element.toByte())
    }

    override fun containsAll(elements: Collection<UByte>): Boolean {
        // Any element that is not a UByte makes the result false; an empty collection gives true.
        return (elements as Collection<*>).all { it is UByte && storage.contains(it.toByte()) }
    }

    override fun toString(): String {
        // Shows the signed storage values, so 255u prints as -1.
        return "UByteArray(storage=" + storage.contentToString() + ")"
    }
}

/*
 * Stores unsigned 16-bit values in a plain ShortArray and exposes them as a read-only Collection
 * of UnsignedShort, converting on each access. get and the iterator wrap the raw short, while set,
 * contains and containsAll work on its data field.
 */
package unnamed

@JvmInline
@ExperimentalUnsignedTypes
@SinceKotlin("1.3")
public value class UnsignedShortArray
/**
 * PublishedApi lets public inline code reach this internal constructor and the storage field.
 */
@PublishedApi
internal constructor(@PublishedApi internal val storage: ShortArray) : Collection<UnsignedShort> {

    /** Creates an array of the given [size] with all elements set to zero. */
    public constructor(size: Int) : this(ShortArray(size))

    public operator fun get(index: Int): UnsignedShort = UnsignedShort(storage[index])

    public operator fun set(index: Int, value: UnsignedShort) {
        storage[index] = value.data
    }

    override val size: Int get() = storage.size

    override fun iterator(): Iterator<UnsignedShort> = ElementIterator(storage)

    override fun contains(element: UnsignedShort): Boolean = storage.contains(element.data)

    // Elements that are not UnsignedShort values are never contained
    override fun containsAll(elements: Collection<UnsignedShort>): Boolean =
        (elements as Collection<*>).all { it is UnsignedShort && storage.contains(it.data) }

    override fun isEmpty(): Boolean = storage.size == 0

    override fun toString(): String = "UShortArray(storage=${storage.contentToString()})"

    // Iterates over the same ShortArray, not a copy, so values set during iteration are visible;
    // next throws NoSuchElementException, with the index as its message, once the index reaches
    // the size.
    public class ElementIterator(private val array: ShortArray) : Iterator<UnsignedShort> {
        private var index = 0

        override fun hasNext(): Boolean = index < array.size

        override fun next(): UnsignedShort {
            if (index >= array.size) throw NoSuchElementException(index.toString())
            return UnsignedShort(array[index++])
        }
    }
}

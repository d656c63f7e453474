package unnamed

import java.util.NoSuchElementException

/**
 * An array of uints.
 * When targeting the JVM, instances of this class are represented as `int[]`.
 */
@JvmInline
@ExperimentalUnsignedTypes
@SinceKotlin("1.3")
public value class UIntArray
/**
 * Values keep their bits inside an Int, so 4294967295u is stored as -1 and get converts it back.
 */
@PublishedApi
internal constructor(@PublishedApi internal val storage: IntArray) : Collection<UInt> {
    /** Creates a new array of the specified [size], with all elements initialized to zero. */
    public constructor(size: Int) : this(IntArray(size))

    /** Returns the array element at the given [index]. This method can be called using the index operator. */
    public operator fun get(index: Int): UInt = storage[index].toUInt()
    /** Sets the element at the given [index] to the given [value]. This method can be called using the index operator. */
    public operator fun set(index: Int, value: UInt): Unit { storage[index] = value.toInt() }

    /** Returns the number of elements in the array. */
    override val size: Int get() = storage.size

    /** Creates an iterator over the elements of the array. */
    override operator fun iterator(): Iterator<UInt> = object : Iterator<UInt> {
        private var index = 0
        override fun hasNext(): Boolean = index < storage.size
        override fun next(): UInt {
            // Past the end, the exception carries the failing index as its message.
            if (index >= storage.size) throw NoSuchElementException(index.toString())
            return storage[index++].toUInt()
        }
    }

    /** Checks if the specified element is contained in this array. */
    override fun contains(element: UInt): Boolean {
        // Comparison is on the bit pattern, matching how set stores values.
        return storage.contains(element.toInt())
    }

    /** Checks if all elements in the specified collection are contained in this array. */
    override fun containsAll(elements: Collection<UInt>): Boolean {
        // Checking through Collection<*> means elements that are not UInt at runtime give false
        // instead of a cast failure.
        return (elements as Collection<*>).all { it in (this as Collection<*>) }
    }

    /** Checks if the array is empty. */
    override fun isEmpty(): Boolean = storage.isEmpty()
}

/*
 * Walks characters as integer codes, adding step each time and ending once the last code has been
 * returned.
 */
package unnamed

/**
 * An [Iterator] over a [Char] progression.
 */
internal class CharProgressionIterator(first: Char, last: Char, val step: Int) : CharIterator() {
    private val last = last.toInt()

    /**
     * Starts exhausted when first already lies past last in the step's direction, e.g. 'c' to 'a'
     * with step 1.
     */
    private var hasMore = if (step > 0) first.toInt() <= this.last else first.toInt() >= this.last
    private var next = if (hasMore) first.toInt() else this.last

    override fun hasNext(): Boolean = hasMore

    override fun nextChar(): Char {
        val value = next
        if (value == last) {
            // A call after last was returned throws, because hasMore is already false.
            if (!hasMore) throw kotlin.NoSuchElementException()
            hasMore = false
        }
        else {
            next += step
        }

        return value.toChar()
    }
}

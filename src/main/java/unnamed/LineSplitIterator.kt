/*
 * Splits a character sequence into lines lazily, treating \n, \r or \r\n as one break and leaving
 * the breaks out of the returned text. hasNext scans from start for the next break and caches its
 * position in end and delimiterLength. next returns that slice and moves start past the break.
 */
package unnamed

class LineSplitIterator(private val string: CharSequence) : Iterator<String> {
    private var state = 0
    private var start = 0
    private var end = 0
    private var delimiterLength = 0

    override fun next(): String {
        if (!hasNext()) throw NoSuchElementException()
        state = NOT_READY
        val result = string.subSequence(start, end).toString()
        start = end + delimiterLength
        return result
    }

    override fun hasNext(): Boolean {
        when (state) {
            READY -> return true
            DONE -> return false
        }
        // A stored length of -1 means the line just returned was the last one, so iteration ends.
        // An empty input still yields one empty line, and "a\n" yields "a" and then "".
        if (delimiterLength < 0) {
            state = DONE
            return false
        }
        var end = string.length
        // -1 marks the last line, which has no line break after it
        var delimiterLength = -1
        for (index in start until string.length) {
            val char = string[index]
            if (char != '\r' && char != '\n') continue
            end = index
            delimiterLength = 1
            if (char == '\r' && index + 1 < string.length && string[index + 1] == '\n') {
                delimiterLength = 2
            }
            break
        }
        state = READY
        this.delimiterLength = delimiterLength
        this.end = end
        return true
    }

    private companion object {
        private const val NOT_READY = 0
        private const val READY = 1
        private const val DONE = 2
    }
}

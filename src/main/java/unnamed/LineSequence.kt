/*
 * Turns a reader into a lazy sequence of lines; each iterator reads one line ahead in hasNext and
 * hands it out in next.
 */
package unnamed

import java.io.BufferedReader
import java.util.NoSuchElementException

/**
 * Provides a [Sequence] of the lines coming from the given [BufferedReader].
 */
class LineSequence(private val reader: BufferedReader) : Sequence<String> {
    public override fun iterator(): Iterator<String> = object : Iterator<String> {
        var nextValue: String? = null
        var done = false

        public override fun next(): String {
            if (!hasNext()) {
                throw NoSuchElementException()
            }
            val answer = nextValue
            nextValue = null
            return answer!!
        }

        public override fun hasNext(): Boolean {
            // Reads only with nothing buffered, so repeated hasNext calls skip no lines; done
            // stops reads after end of input.
            if (nextValue == null && !done) {
                nextValue = reader.readLine()
                if (nextValue == null) done = true
            }
            return nextValue != null
        }
    }
}

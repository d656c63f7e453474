/*
 * Describes a sequence of chars running from first toward last by a non-zero step, iterated by
 * CharProgressionIterator; all empty progressions compare equal and hash alike.
 */
package unnamed

open class CharProgression internal constructor(start: Char, endInclusive: Char, step: Int) : Iterable<Char> {
    init {
        if (step == 0) {
            throw IllegalArgumentException("Step must be non-zero.")
        }
        // Rejected because toString negates the step, and negating Int.MIN_VALUE overflows back to
        // itself.
        if (step == Int.MIN_VALUE) {
            throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
        }
    }

    val first: Char = start
    /**
     * Last is computed by ProgressionUtils from the start, end and step, not taken as given.
     */
    val last: Char = ProgressionUtils.progressionLastElement(start.toInt(), endInclusive.toInt(), step).toChar()
    val step: Int = step

    override fun iterator(): CharIterator {
        return CharProgressionIterator(this.first, this.last, this.step)
    }

    /**
     * Empty when the step points away from last, e.g. first 'a' and last 'c' with a negative step.
     */
    open fun isEmpty(): Boolean {
        if (this.step > 0) {
            if (this.first > this.last) {
                return true
            }
        } else if (this.first < this.last) {
            return true
        }
        return false
    }

    override fun equals(other: Any?): Boolean {
        if (other is CharProgression) {
            // Two empty progressions are equal whatever their bounds; otherwise all three fields
            // must match.
            if (!isEmpty() || !other.isEmpty()) {
                if (this.first != other.first || this.last != other.last || this.step != other.step) {
                    return false
                }
                return true
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        // A fixed hash for every empty progression keeps hashCode consistent with equals.
        if (isEmpty()) {
            return -1
        }
        return (((this.first.toInt() * 31) + this.last.toInt()) * 31) + this.step
    }

    override fun toString(): String {
        return if (this.step > 0) {
            "" + this.first + ".." + this.last + " step " + this.step
        } else {
            "" + this.first + " downTo " + this.last + " step " + (-this.step)
        }
    }

    companion object {
        fun createRange(rangeStart: Char, rangeEnd: Char, step: Int): CharProgression {
            return CharProgression(rangeStart, rangeEnd, step)
        }
    }
}

package unnamed

/**
 * Behaves like takeWhile, not filter. The first failing item is consumed from the source and
 * iteration ends for good.
 */
class FilteredSequence<T>(
    private val sequence: Sequence<T>,
  private val predicate: (T) -> Boolean
) : Sequence<T> {

  override fun iterator(): Iterator<T> = object : Iterator<T> {
    val iterator = sequence.iterator()
    // One item of lookahead, so repeated hasNext() calls pull at most one source item.
    var nextState: Int = -1 // -1 for unknown, 0 for done, 1 for continue
    var nextItem: T? = null

    // Stops at the first item that does not match the predicate
    private fun calcNext() {
      if (iterator.hasNext()) {
        val item = iterator.next()
        if (predicate(item)) {
          nextItem = item
          nextState = 1
          return
        }
      }
      nextState = 0
    }

    override fun next(): T {
      if (nextState == -1)
        calcNext()

      if (nextState == 0) throw NoSuchElementException()
      // T may be nullable, so nextState, not nextItem, marks presence.
      val result: T = nextItem as T

      // Clean next to avoid keeping reference on yielded instance
      nextItem = null
      nextState = -1

      return result
    }

    override fun hasNext(): Boolean {
      if (nextState == -1)
        calcNext()

      return nextState == 1
    }
  }
}

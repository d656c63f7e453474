/*
 * Base for lazy iterators. hasNext asks the subclass's computeNext to produce the next element,
 * and computeNext is expected to call setNext or setFailed before returning.
 */
package unnamed

import java.util.NoSuchElementException

abstract class StateIterator<T> : Iterator<T> {

  // 0 = NotReady, 1 = Ready, 2 = Done, 3 = Failed
  private var state = 0
  private var value: T? = null

  protected abstract fun computeNext()

  protected fun setNext(value: T) {
    this.value = value
    state = 1
  }

  protected fun setFailed() {
    state = 2
  }

  override fun hasNext(): Boolean = when (state) {
    0 -> tryComputeNext()
    1 -> true
    2 -> false

    else -> throw IllegalArgumentException("hasNext called when the iterator is in the FAILED state.")
  }

  private fun tryComputeNext(): Boolean {
    state = 3 // stays failed unless computeNext supplies a value or finishes
    computeNext()
    // If computeNext called neither method, state stays 3 and any later hasNext throws.
    return state == 1
  }

  override fun next(): T = when {
    state == 1 -> {
      // Resetting to 0 makes the following hasNext compute a fresh element.
      state = 0
      value as T
    }

    state == 2 || !tryComputeNext() -> throw NoSuchElementException()
    else -> {
      state = 0
      value as T
    }
  }

  fun remove() {
    throw UnsupportedOperationException("Operation is not supported for read-only collection")
  }
}

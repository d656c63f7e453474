/*
 * Walks the array from front to back. Reading past the end undoes the index step and throws
 * NoSuchElementException, so hasNext stays false afterwards.
 */
package unnamed

class ArrayIterator<T>(val array: Array<T>) : Iterator<T> {
   private var index = 0

   override fun hasNext(): Boolean {
      return this.index < this.array.size
   }

   override fun next(): T {
      try {
         val res = this.array[this.index++]
         return res
      } catch (e: ArrayIndexOutOfBoundsException) {
         --this.index
         throw NoSuchElementException(e.message)
      }
   }
}

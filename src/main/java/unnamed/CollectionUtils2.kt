package unnamed

/** List factories in the form callers use (`CollectionUtils2.mutableListOf(...)`), backed by the standard library. */
object CollectionUtils2 {
    fun <T> mutableListOf(vararg elements: T): MutableList<T> = elements.toMutableList()

    fun throwIndexOverflow(): Nothing = throw ArithmeticException("Index overflow has happened.")
}

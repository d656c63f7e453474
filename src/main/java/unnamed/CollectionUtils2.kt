package unnamed

/** List factories in the form callers use (`CollectionUtils2.listOf(...)`), backed by the standard library. */
object CollectionUtils2 {
    fun <T> listOf(vararg elements: T): List<T> = elements.asList().toList()

    fun <T> emptyList(): List<T> = kotlin.collections.emptyList()

    fun <T> mutableListOf(vararg elements: T): MutableList<T> = elements.toMutableList()

    fun throwIndexOverflow(): Nothing = throw ArithmeticException("Index overflow has happened.")
}

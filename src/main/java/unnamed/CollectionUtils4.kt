package unnamed

/** Collection helpers in the form callers use (`CollectionUtils4.firstElement(list)`), backed by the standard library. */
object CollectionUtils4 {
    /** The first element, or null for an empty list. */
    fun <T> firstElement(list: List<T>): T? = list.firstOrNull()

    fun <T> toList(iterable: Iterable<T>): List<T> = iterable.toList()

    fun <T> toSet(iterable: Iterable<T>): Set<T> = iterable.toSet()

    /** The entries' texts joined with [separator]. */
    fun joinToText(list: List<*>, separator: String): String = list.joinToString(separator)
}

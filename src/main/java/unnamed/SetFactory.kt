package unnamed

/** Set factories in the form callers use (`SetFactory.emptySet()`), backed by the standard library. */
object SetFactory {
    fun <T> emptySet(): Set<T> = kotlin.collections.emptySet()
}

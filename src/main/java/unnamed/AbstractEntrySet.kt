package unnamed

/**
 * Base class for sets of map entries; membership is decided by [matchesEntry].
 */
internal abstract class AbstractEntrySet<E : Map.Entry<K, V>, K, V> : AbstractCollectionBase<E>() {
    /**
     * `contains` is final, so membership always goes through `matchesEntry`, which subclasses
     * supply.
     */
    final override fun contains(element: E): Boolean = matchesEntry(element)

    override fun remove(element: E): Boolean = super.remove(element)

    abstract fun matchesEntry(element: Map.Entry<K, V>): Boolean
}

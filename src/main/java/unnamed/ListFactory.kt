package unnamed

/** Builds a read-only list from entries added to a builder. */
object ListFactory {
    @JvmStatic
    fun createBuilder(): MutableList<Any> = ArrayList()

    @JvmStatic
    fun <E> build(builder: MutableList<E>): List<E> = builder.toList()
}

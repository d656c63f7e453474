package unnamed

/** The values picked in turn, oldest first. */
class SelectionHistory<T>(private val picks: List<T>) {
    fun latest(): T? = picks.lastOrNull()

    fun first(): T? = picks.firstOrNull()
}

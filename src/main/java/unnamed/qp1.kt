package unnamed

/** Finishes a list built by buildList: hands back the built list as it is. */
object qp1 {
    fun <T> c2(built: List<T>): List<T> = built
}

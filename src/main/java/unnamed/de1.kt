package unnamed

/** An iterator over chars whose next element comes from [b]. */
abstract class de1 : Iterator<Char> {
    abstract fun b(): Char

    final override fun next(): Char = b()
}

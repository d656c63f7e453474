package unnamed

const val INT_SENTINEL = Int.MIN_VALUE

// runs the block over and over; never returns
inline fun InfiniteLoops(block: () -> Unit): Nothing {
    // Only an exception thrown by block ends the loop.
    while (true) {
        block()
    }
}

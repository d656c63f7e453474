package unnamed

/**
 * Wraps a no-argument lambda as a Runnable that calls it on every run.
 */
fun Function0<Unit>.toRunnable(): Runnable {
    return Runnable { this() }
}

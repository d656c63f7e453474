package unnamed

import java.util.concurrent.atomic.AtomicLong

/** Numbers connection states in the order they are created. */
object ConnectionStateSequence {
    val counter = AtomicLong(0L)
}

package unnamed

import okio.Buffer
import okio.Sink
import okio.Timeout

/**
 * A [Sink] that discards everything written to it.
 */
class NullSink : Sink {

    override fun close() = Unit

    override fun flush() = Unit

    override fun timeout(): Timeout = Timeout.NONE

    override fun write(source: Buffer, byteCount: Long) {
        // Skips the bytes so the source still advances, though nothing is kept.
        source.skip(byteCount)
    }
}

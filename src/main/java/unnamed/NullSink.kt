package unnamed

import okio.Sink

/**
 * A [Sink] that discards everything written to it.
 */
class NullSink : Sink {

    override fun close() = Unit

    override fun flush() = Unit

    override fun timeout(): xl8 = xl8.e

    override fun write(source: TransformingWriter, byteCount: Long) {
        // Skips the bytes so the source still advances, though nothing is kept.
        source.skip(byteCount)
    }
}

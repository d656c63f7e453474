package unnamed

import java.io.IOException
import okio.Buffer
import okio.Sink

/**
 * 底层 sink 出错时不抛出异常，而是交给 [onException]；出错后的写入直接丢弃。
 */
open class ErrorCatchingSink(
    delegate: Sink,
    val onException: (IOException) -> Unit
) : ForwardingSink(delegate) {
    /**
     * Set on the first failure and never cleared; every later write or flush becomes a no-op,
     * while close still releases the delegate.
     */
    private var closed = false

    override fun write(source: Buffer, byteCount: Long) {
        if (closed) {
            // Consumes the bytes as a real write would, so callers see the buffer drained.
            source.skip(byteCount)
            return
        }
        try {
            super.write(source, byteCount)
        } catch (error: IOException) {
            closed = true
            onException(error)
        }
    }

    override fun flush() {
        if (closed) {
            return
        }
        try {
            super.flush()
        } catch (error: IOException) {
            closed = true
            onException(error)
        }
    }

    override fun close() {
        if (closed) {
            try {
                super.close()
            } catch (ignored: IOException) {
                // The first failure has already been reported.
            }
            return
        }
        try {
            super.close()
        } catch (error: IOException) {
            closed = true
            onException(error)
        }
    }
}

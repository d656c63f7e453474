/*
 * An okio Sink that hands writes, flushes, timeouts and close straight to the wrapped delegate;
 * subclasses override the calls they want to intercept.
 */
package unnamed

import okio.Buffer
import okio.Sink
import okio.Timeout

abstract class ForwardingSink(delegate: Sink) : Sink {
    @get:JvmName("delegate")
    val delegate: Sink = delegate

    /**
     * Kept only to raise a compile error that points callers to the property.
     */
    @JvmName("-deprecated_delegate")
    @Deprecated(
        message = "moved to val",
        replaceWith = ReplaceWith(expression = "delegate"),
        level = DeprecationLevel.ERROR
    )
    fun delegate(): Sink = delegate

    override fun write(source: Buffer, byteCount: Long) {
        delegate.write(source, byteCount)
    }

    override fun flush() {
        delegate.flush()
    }

    override fun timeout(): Timeout {
        return delegate.timeout()
    }

    override fun close() {
        delegate.close()
    }

    override fun toString(): String {
        return javaClass.simpleName + "(" + delegate + ')'
    }
}

package unnamed

import java.io.IOException
import okio.Buffer
import okio.Source

/**
 * A [Source] which forwards calls to another source. Useful for subclasses
 * that want to effectively wrap another source.
 */
abstract class ForwardingSource(
    /** [Source] to which this instance is delegating. */
    @get:JvmName("delegate") val delegate: Source
) : Source {

  @Throws(IOException::class)
  override fun read(sink: Buffer, byteCount: Long) = delegate.read(sink, byteCount)

  override fun timeout() = delegate.timeout()

  @Throws(IOException::class)
  override fun close() = delegate.close()

  override fun toString() = "${javaClass.simpleName}($delegate)"

  /**
   * The JVM name avoids clashing with the delegate getter, and the error level turns old calls
   * into compile errors.
   */
  @JvmName("-deprecated_delegate")
  @Deprecated(
      message = "moved to val",
      replaceWith = ReplaceWith(expression = "delegate"),
      level = DeprecationLevel.ERROR
  )
  fun delegate(): Source = delegate
}

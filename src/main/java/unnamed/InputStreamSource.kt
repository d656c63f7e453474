/*
 * Adapts a blocking InputStream to an okio Source, copying bytes straight into the sink buffer's
 * tail segment on each read.
 */
package unnamed

import java.io.IOException
import java.io.InputStream

import okio.Source

internal open class InputStreamSource(
  private val input: InputStream,
  private val timeout: Timeout
) : Source {
  override fun read(sink: Buffer, byteCount: Long): Long {
    if (byteCount == 0L) return 0L
    require(byteCount >= 0L) { "byteCount < 0: $byteCount" }

    try {
      timeout.throwIfReached()
      val tail = sink.writableSegment(1)
      // Caps the read at the free room in one 8192-byte segment. For example, a tail with limit
      // 8000 allows only 192 bytes, even when byteCount is larger.
      val maxToCopy = minOf(byteCount, (8192 - tail.limit).toLong()).toInt()
      val bytesRead = input.read(tail.data, tail.limit, maxToCopy)

      if (bytesRead == -1) {
        if (tail.pos == tail.limit) {
          // We allocated a tail segment, but didn't end up needing it. Recycle!
          sink.head = tail.pop()
          SegmentPool.recycle(tail)
        }
        return -1
      }

      tail.limit += bytesRead
      sink.size += bytesRead
      return bytesRead.toLong()
    } catch (e: AssertionError) {
      // An AssertionError matched by the isAndroidGetsocknameError check is rethrown as an
      // IOException. Any other AssertionError propagates unchanged.
      if (e.isAndroidGetsocknameError) throw IOException(e)
      throw e
    }
  }

  override fun close() = input.close()

  override fun timeout() = timeout

  override fun toString() = "source($input)"
}

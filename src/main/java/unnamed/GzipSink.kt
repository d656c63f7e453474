package unnamed

import okio.Sink
import java.io.IOException
import java.util.zip.CRC32
import java.util.zip.Deflater

class GzipSink(sink: Sink) : Sink {
  /** The sink we insert compression between. Calls into this to write the compressed bytes. */
  private val bufferedSink = RealBufferedSink(sink)

  /** The object that actually compresses bytes. This is a real Java API.  */
  @get:JvmName("deflater")
  val deflater: Deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)

  @JvmName("-deprecated_deflater")
  @Deprecated(
    level = DeprecationLevel.ERROR,
    message = "moved to val",
    replaceWith = ReplaceWith(expression = "deflater")
  )
  fun deflater(): Deflater = deflater

  /** Compresses into [bufferedSink]. Basically a DeflaterOutputStream.  */
  private val deflaterSink = DeflaterSink(bufferedSink, deflater)

  /** True when this stream is closed. It can only go from open to closed.  */
  private var closed = false

  /** Checksum calculated for the compressed data.  */
  private val crc = CRC32()

  /**
   * Builds the 10-byte gzip header in the buffer: magic 2, method 1, flags 1, mtime 4, extra flags
   * 1, OS 1.
   */
  init {
    val deflaterBuffer = bufferedSink.buffer

    // Gzip magic number
    deflaterBuffer.writeShort(0x1f8b)

    // Compression method: DEFLATE
    deflaterBuffer.writeByte(8)

    // No flags
    deflaterBuffer.writeByte(0)

    // No modification time (seconds since unix epoch)
    deflaterBuffer.writeInt(0)

    // default compression
    deflaterBuffer.writeByte(0)

    // Operating system byte
    deflaterBuffer.writeByte(0)
  }

  @Throws(IOException::class)
  override fun write(source: Buffer2, byteCount: Long) {
    require(byteCount >= 0L) { "byteCount < 0: $byteCount" }
    // Zero-length writes leave both the CRC and the deflater untouched.
    if (byteCount == 0L) return

    // The CRC must be taken first, because deflaterSink.write consumes the bytes from source.
    updateCrc(source, byteCount)
    deflaterSink.write(source, byteCount)
  }

  @Throws(IOException::class)
  override fun flush() = deflaterSink.flush()

  override fun timeout() = bufferedSink.timeout()

  @Throws(IOException::class)
  private fun writeTrailer() {
    // The trailer is CRC32 and then input length, both little-endian. toInt keeps the length
    // modulo 2^32.
    bufferedSink.writeIntLe(crc.value.toInt()) // CRC of original data.
    bufferedSink.writeIntLe(deflater.bytesRead.toInt())
  }

  private fun updateCrc(buffer: Buffer2, byteCount: Long) {
    var head = buffer.head!!

    var remaining = byteCount
    while (remaining > 0L) {
      // Walks segments, taking at most each segment's readable bytes, until byteCount is covered.
      val length = minOf(remaining, (head.limit - head.pos).toLong()).toInt()
      crc.update(head.data, head.pos, length)
      remaining -= length
      head = head.next!!
    }
  }

  @Throws(IOException::class)
  override fun close() {
    if (closed) return

    // Finish the deflate stream and write the trailer.
    // Exception, if any, is stashed for rethrow at the end of close().
    var exception: Throwable? = null
    // Finish, end and close always all run in turn. The first failure is rethrown at the end, and
    // closed is set anyway, so a second close does nothing.
    try {
      deflaterSink.finish()
      writeTrailer()
    } catch (e: Throwable) {
      exception = e
    }

    try {
      deflater.end()
    } catch (e: Throwable) {
      if (exception == null) exception = e
    }

    try {
      bufferedSink.close()
    } catch (e: Throwable) {
      if (exception == null) exception = e
    }

    closed = true

    if (exception != null) throw exception
  }
}

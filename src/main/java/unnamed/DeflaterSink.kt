package unnamed

import java.util.zip.Deflater
import okio.BufferedSink
import okio.Sink
import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement

/**
 * A sink that uses deflate to compress written data to another sink.
 */
class DeflaterSink internal constructor(
    private val sink: BufferedSink,
    private val deflater: Deflater
) : Sink {
    /** When true, this stream and [deflater] have both had [close] called.  */
    private var closed = false

    constructor(sink: Sink, deflater: Deflater) : this(sink.buffer(), deflater)

    /**
     * Deflates pending input into the sink's buffer. With [syncFlush] the deflater is asked to
     * flush its output with [Deflater.SYNC_FLUSH].
     */
    @IgnoreJRERequirement
    private fun deflate(syncFlush: Boolean) {
        val buffer = sink.buffer
        while (true) {
            // The tail segment has at least one free byte; deflate fills it up to the 8192-byte
            // segment size.
            val s = buffer.writableSegment(1)
            val deflated =
                if (syncFlush) {
                    deflater.deflate(
                        s.data, s.limit, 8192 - s.limit,
                        Deflater.SYNC_FLUSH
                    )
                } else {
                    deflater.deflate(s.data, s.limit, 8192 - s.limit)
                }
            // A zero result alone doesn't end the loop; it ends only once the deflater needs more
            // input.
            if (deflated > 0) {
                s.limit += deflated
                buffer.size += deflated.toLong()
                sink.emitCompleteSegments()
            } else if (deflater.needsInput()) {
                if (s.pos == s.limit) {
                    // We allocated a tail segment, but didn't end up needing it. Recycle!
                    buffer.head = s.pop()
                    SegmentPool.recycle(s)
                }
                return
            }
        }
    }

    fun finish() {
        // Marks the end of input so the next deflate writes the stream's trailing bytes.
        deflater.finish()
        deflate(false)
    }

    override fun close() {
        if (closed) return
        // Every step runs even if an earlier one threw; the first failure is rethrown at the end.
        var thrown: Throwable? = null
        try {
            finish()
        } catch (e: Throwable) {
            thrown = e
        }
        try {
            deflater.end()
        } catch (e: Throwable) {
            if (thrown == null) thrown = e
        }
        try {
            sink.close()
        } catch (e: Throwable) {
            if (thrown == null) thrown = e
        }
        // Set before rethrowing, so a second close does nothing.
        closed = true
        if (thrown != null) throw thrown
    }

    override fun flush() {
        // SYNC_FLUSH pushes out all pending compressed bytes so a reader can decode everything
        // written so far.
        deflate(true)
        sink.flush()
    }

    override fun timeout() = sink.timeout()

    override fun toString() = "DeflaterSink($sink)"

    override fun write(source: Buffer2, byteCount: Long) {
        // Rejects a negative byteCount or one larger than source.size.
        checkOffsetAndCount(source.size, 0, byteCount)
        var remaining = byteCount
        while (remaining > 0) {
            // Share bytes from the head segment of 'source'. May not be all of it! After calling
            // setInput() we must call deflate() before releasing the segment to the pool.
            val head = source.head!!
            // Only the head segment's readable bytes go per pass, e.g. 10000 bytes over full
            // segments gives 8192 then 1808.
            val toDeflate = minOf(remaining, (head.limit - head.pos).toLong()).toInt()
            deflater.setInput(head.data, head.pos, toDeflate)

            // Deflate those bytes into sink.
            deflate(false)

            // Mark those bytes as read.
            source.size -= toDeflate.toLong()
            head.pos += toDeflate
            if (head.pos == head.limit) {
                source.head = head.pop()
                SegmentPool.recycle(head)
            }
            remaining -= toDeflate.toLong()
        }
    }
}

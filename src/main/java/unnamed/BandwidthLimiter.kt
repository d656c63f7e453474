/*
 * Limits the byte rate of okio sinks and sources wrapped by throttleSink and throttleSource.
 * allocatedUntilNanos is the time up to which bandwidth is already granted. reserveBytes turns
 * each request into a grant or a wait, and takeBytes loops on it under the object's monitor.
 * configure changes the limits under the same monitor and wakes every waiter to recompute. A rate
 * of 0 means no limit.
 */
package unnamed

import okio.Buffer
import okio.Sink
import okio.Source

import java.io.IOException
import java.io.InterruptedIOException

class BandwidthLimiter(allocatedUntil: Long = System.nanoTime()) {
    private var allocatedUntilNanos = allocatedUntil
    private var bytesPerSecond = 0L
    private var waitByteCount = 8192L
    private var maxByteCount = 262144L

    /**
     * Returns the number of bytes that may be used now, or a negative number of
     * nanoseconds the caller has to wait before trying again.
     */
    fun reserveBytes(now: Long, byteCount: Long): Long {
        // Returning here also keeps nanosForBytes from dividing by a zero rate.
        if (this.bytesPerSecond == 0L) {
            return byteCount
        }
        // Example with 1000 bytes/s, wait 100 and max 1000. A 500-byte request from idle is
        // granted and moves allocatedUntil 0.5 s ahead. An immediate 800-byte request finds 500
        // available, gets those, and commits a full second. A third 800-byte request finds 0 and
        // gets -100000000, the nanoseconds until 100 bytes free up.
        val idleNanos = maxOf(this.allocatedUntilNanos - now, 0L)
        val bytesAvailable = this.maxByteCount - bytesForNanos(idleNanos)
        if (bytesAvailable >= byteCount) {
            this.allocatedUntilNanos = now + idleNanos + nanosForBytes(byteCount)
            return byteCount
        }
        // A partial grant needs at least waitByteCount free bytes; below that the caller waits.
        if (bytesAvailable >= this.waitByteCount) {
            this.allocatedUntilNanos = now + nanosForBytes(this.maxByteCount)
            return bytesAvailable
        }
        val byteCountOrWaitBytes = Math.min(this.waitByteCount, byteCount)
        val nanosToWait = idleNanos + nanosForBytes(byteCountOrWaitBytes - this.maxByteCount)
        if (nanosToWait == 0L) {
            this.allocatedUntilNanos = now + nanosForBytes(this.maxByteCount)
            return byteCountOrWaitBytes
        }
        return -nanosToWait
    }

    @JvmOverloads
    fun configure(bytesPerSecond: Long, waitByteCount: Long = this.waitByteCount, maxByteCount: Long = this.maxByteCount) {
        synchronized(this) {
            require(bytesPerSecond >= 0)
            require(waitByteCount > 0)
            require(maxByteCount >= waitByteCount)
            this.bytesPerSecond = bytesPerSecond
            this.waitByteCount = waitByteCount
            this.maxByteCount = maxByteCount
            (this as Object).notifyAll()
        }
    }

    fun nanosForBytes(byteCount: Long): Long = byteCount * 1000000000L / bytesPerSecond

    fun bytesForNanos(nanos: Long): Long = nanos * bytesPerSecond / 1000000000L

    fun throttleSink(sink: Sink): Sink = ThrottledSink(sink, this)

    fun throttleSource(source: Source): Source = ThrottledSource(source, this)

    /**
     * Blocks until part or all of the request is granted, and returns the granted count, which may
     * be below byteCount.
     */
    @Throws(InterruptedException::class)
    fun takeBytes(byteCount: Long): Long {
        require(byteCount > 0)
        synchronized(this) {
            while (true) {
                val reserveBytes = reserveBytes(System.nanoTime(), byteCount)
                if (reserveBytes < 0) {
                    waitNanos(-reserveBytes)
                } else {
                    return reserveBytes
                }
            }
        }
    }

    /**
     * Splits the wait into whole milliseconds plus leftover nanoseconds. It must run while holding
     * this monitor, as takeBytes does, and returns early when configure notifies.
     */
    @Throws(InterruptedException::class)
    fun waitNanos(nanosToWait: Long) {
        val millisToWait = nanosToWait / 1000000L
        (this as Object).wait(millisToWait, (nanosToWait - 1000000L * millisToWait).toInt())
    }

    private class ThrottledSink(sink: Sink, private val limiter: BandwidthLimiter) : ForwardingSink(sink) {
        @Throws(IOException::class)
        override fun write(source: Buffer, byteCount: Long) {
            var remaining = byteCount
            // Writes one granted chunk at a time until all of byteCount has gone through.
            while (remaining > 0) {
                try {
                    val bytesToWrite = this.limiter.takeBytes(remaining)
                    super.write(source, bytesToWrite)
                    remaining -= bytesToWrite
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag, then rethrows as an IOException subtype, which
                    // the okio signature allows.
                    Thread.currentThread().interrupt()
                    throw InterruptedIOException("interrupted")
                }
            }
        }
    }

    private class ThrottledSource(source: Source, private val limiter: BandwidthLimiter) : ForwardingSource(source) {
        @Throws(IOException::class)
        override fun read(sink: Buffer, byteCount: Long): Long {
            try {
                // Reads at most the granted count, so one read may return fewer bytes than
                // requested.
                return super.read(sink, this.limiter.takeBytes(byteCount))
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                throw InterruptedIOException("interrupted")
            }
        }
    }
}

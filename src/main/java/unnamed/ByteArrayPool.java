/*
 * Keeps one process-wide pool of reusable byte buffers below 512 KiB, held in a TreeSet ordered by
 * BodyChunk's comparison. release adds a buffer and evicts from either end until the pooled total
 * fits the limit. acquire reuses the ceiling match for a requested size or allocates a new chunk,
 * and copyAndAcquire fills an acquired buffer. All pool state, including the shared search key, is
 * touched only inside synchronized methods.
 */
package unnamed;

import java.util.Arrays;
import java.util.Random;
import java.util.TreeSet;

public class ByteArrayPool {
    public static final String TAG = "awcn.ByteArrayPool";
    public static final int MAX_BUFFER_SIZE = 524288;
    public final TreeSet<BodyChunk> freeBuffers = new TreeSet();
    public final BodyChunk searchKey = BodyChunk.create(0);
    public final Random random = new Random();
    public long pooledBytes = 0L;

    public static ByteArrayPool getInstance() {
        return ByteArrayPool.Holder.INSTANCE;
    }

    /**
     * Null buffers and buffers of 524288 bytes or more are dropped, not pooled. Example: with
     * 500000 bytes pooled, releasing a 30000-byte buffer gives 530000, so a random end is polled
     * until the total is at most 524288; the polled buffer may be the one just added.
     */
    public synchronized void release(BodyChunk b) {
        if (b != null) {
            if (b.bufferLength < 524288) {
                this.pooledBytes += (long)b.bufferLength;
                this.freeBuffers.add(b);

                // Evict random smallest or largest buffers until the pool fits its limit
                while(this.pooledBytes > 524288L) {
                    BodyChunk evic = null;
                    if (this.random.nextBoolean()) {
                        evic = (BodyChunk)this.freeBuffers.pollFirst();
                    } else {
                        evic = (BodyChunk)this.freeBuffers.pollLast();
                    }

                    this.pooledBytes -= (long)evic.bufferLength;
                }

                return;
            }
        }

    }

    public synchronized BodyChunk acquire(int size) {
        if (size >= 524288) {
            return BodyChunk.create(size);
        } else {
            // searchKey is changed on every lookup, which is why acquire is synchronized. ceiling
            // returns the least pooled chunk comparing at or above it, so the buffer may be larger
            // than size.
            this.searchKey.bufferLength = size;
            BodyChunk buf = (BodyChunk)this.freeBuffers.ceiling(this.searchKey);
            if (buf == null) {
                buf = BodyChunk.create(size);
            } else {
                // A reused buffer is zeroed and its dataLength reset before it leaves the pool,
                // and its length comes off the pooled total.
                Arrays.fill(buf.buffer, (byte)0);
                buf.dataLength = 0;
                this.freeBuffers.remove(buf);
                this.pooledBytes -= (long)buf.bufferLength;
            }

            return buf;
        }
    }

    /**
     * count must not exceed data.length, or arraycopy throws; dataLength records how many bytes
     * are valid.
     */
    public BodyChunk copyAndAcquire(byte[] data, int count) {
        BodyChunk buf = this.acquire(count);
        System.arraycopy(data, 0, buf.buffer, 0, count);
        buf.dataLength = count;
        return buf;
    }

    public static class Holder {
        public static ByteArrayPool INSTANCE = new ByteArrayPool();
    }
}

/*
 * Wraps another InputStream in a reusable object drawn from a shared static pool. obtain takes a
 * pooled wrapper or makes a new one and attaches the stream, and every call then delegates to that
 * stream. read and skip also record any IOException they throw so getException can return it
 * later. release clears both fields and returns the wrapper to the pool; close closes only the
 * wrapped stream and does not release.
 */
package unnamed;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

public final class PooledInputStream extends InputStream {
    @NonNull
    @GuardedBy("POOL")
    private static final Queue<PooledInputStream> POOL = com.bumptech.glide.util.Util.createQueue(0);

    /**
     * Drops all pooled wrappers under the pool lock; wrappers already handed out are unaffected
     * and can still be released back later.
     */
    static void clearPool() {
        synchronized (POOL) {
            while (!POOL.isEmpty()) {
                POOL.remove();
            }
        }
    }

    @NonNull
    public static PooledInputStream obtain(@NonNull InputStream inputStream) {
        PooledInputStream result;
        synchronized (POOL) {
            // Only the queue access is locked; poll removes the wrapper, so the caller holds it
            // alone.
            result = POOL.poll();
        }
        if (result == null) {
            result = new PooledInputStream();
        }
        result.setStream(inputStream);
        return result;
    }

    private InputStream stream;
    private IOException exception;

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Nullable
    public IOException getException() {
        return exception;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    private void setStream(@NonNull InputStream stream) {
        this.stream = stream;
    }

    @Override
    public void mark(int readlimit) {
        stream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read() throws IOException {
        try {
            return stream.read();
        } catch (IOException e) {
            // The last failure stays recorded until release, and a later successful read does not
            // clear it; available, close, mark and reset failures are not recorded.
            exception = e;
            throw e;
        }
    }

    /**
     * Releases this object back into the pool.
     */
    public void release() {
        // After this a pooled wrapper holds no stream, so any call on it before the next obtain
        // throws NullPointerException.
        exception = null;
        stream = null;
        synchronized (POOL) {
            POOL.offer(this);
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        stream.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        try {
            return stream.skip(n);
        } catch (IOException e) {
            exception = e;
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        try {
            return stream.read(buffer);
        } catch (IOException e) {
            exception = e;
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        try {
            return stream.read(buffer, byteOffset, byteCount);
        } catch (IOException e) {
            exception = e;
            throw e;
        }
    }
}

package android.nirvana.core.cache.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers of the file cache.
 */
public class IOUtils {
    private static final int BUFFER_SIZE = 8 * 1024;

    public interface ReadCallback {
        /**
         * @param count bytes copied so far
         */
        void read(long count);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            closeQuietly(closeable);
        }
    }

    /**
     * Copies everything from in to out and flushes out; neither stream is closed.
     *
     * @return bytes copied
     */
    public static long copy(InputStream in, OutputStream out, ReadCallback callback) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
            if (callback != null) {
                callback.read(total);
            }
        }
        out.flush();
        return total;
    }
}

package unnamed;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

/**
 * The journaled file cache under the name DiskManager uses (open, directory, edit, close); the
 * work is done by DiskLruCache.
 */
public final class hv7 implements Closeable {
    /** Keys the cache accepts as file names. */
    public static final Pattern v = Pattern.compile("[a-z0-9_-]{1,64}");

    private final DiskLruCache cache;

    private hv7(DiskLruCache cache) {
        this.cache = cache;
    }

    /** Opens (or creates) the cache in directory. */
    public static hv7 v(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        return new hv7(DiskLruCache.open(directory, appVersion, valueCount, maxSize));
    }

    /** The cache directory. */
    public File r() {
        return cache.getDirectory();
    }

    /** An editor for key, or null while another edit of it is open. */
    public c o(String key) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        return editor != null ? new c(editor) : null;
    }

    /** Closes the cache. */
    public void m() throws IOException {
        cache.close();
    }

    @Override
    public void close() throws IOException {
        m();
    }

    public static final class c {
        private final DiskLruCache.Editor editor;

        c(DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        /** The stream of the entry's single value. */
        public OutputStream i() throws IOException {
            return editor.newOutputStream(0);
        }

        /** Commits the edit. */
        public void f() throws IOException {
            editor.commit();
        }

        /** Drops the edit. */
        public void a() throws IOException {
            editor.abort();
        }
    }
}

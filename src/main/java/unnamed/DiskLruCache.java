package unnamed;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

/**
 * The size-bounded file cache behind DiskManager (open, directory, edit, close). A value is stored
 * in the directory under its key when the key is a legal file name, else under the key's generated
 * name; an edit writes a temporary file that commit puts in place. When the directory grows past
 * its maximum size, the least recently written files are removed.
 */
public final class DiskLruCache implements Closeable {
    /** Keys stored under their own name. */
    public static final Pattern LEGAL_KEY_PATTERN = Pattern.compile("[a-z0-9_-]{1,64}");

    private static final String TEMP_SUFFIX = ".tmp";

    private final File directory;
    private final long maxSize;

    private DiskLruCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    /** Opens (or creates) the cache in directory. */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create cache directory " + directory);
        }
        return new DiskLruCache(directory, maxSize);
    }

    /** The cache directory. */
    public File getDirectory() {
        return directory;
    }

    /** An editor of the value stored for key. */
    public Editor edit(String key) throws IOException {
        String name = LEGAL_KEY_PATTERN.matcher(key).matches() ? key : new DefaultFileNameGenerator().generate(key);
        return new Editor(this, new File(directory, name));
    }

    /** Closes the cache; nothing stays open between edits. */
    @Override
    public void close() throws IOException {
    }

    synchronized void trimToSize() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        if (total <= maxSize) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            if (total <= maxSize) {
                break;
            }
            long length = file.length();
            if (!file.getName().endsWith(TEMP_SUFFIX) && file.delete()) {
                total -= length;
            }
        }
    }

    public static final class Editor {
        private final DiskLruCache cache;
        private final File target;
        private final File temp;

        Editor(DiskLruCache cache, File target) {
            this.cache = cache;
            this.target = target;
            this.temp = new File(target.getPath() + TEMP_SUFFIX);
        }

        /** The stream the new value is written to. */
        public OutputStream newOutputStream() throws IOException {
            return new FileOutputStream(temp);
        }

        /** Puts the written value in place of the old one. */
        public void commit() throws IOException {
            if (target.exists() && !target.delete()) {
                throw new IOException("cannot replace " + target);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("cannot commit " + target);
            }
            cache.trimToSize();
        }

        /** Drops the written value. */
        public void abort() throws IOException {
            temp.delete();
        }
    }
}

/*
 * Keeps a module's cache as one file per key in a single directory, reached through the IAVFSCache
 * that getAvfsCache hands out. Each key becomes a file named by the hex MD5 of its text, and reads
 * and writes go through FileUtil. After every write, trim deletes files, oldest-modified first,
 * until the directory's total size is within the current config's cap. setConfig swaps that config
 * and ignores null.
 */
package unnamed;

import com.alibaba.fastjson.JSON;
import com.taobao.alivfssdk.cache.IAVFSCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A module's file cache: each entry is one file named by the key's hash; strings are stored as
 * they are, other objects as JSON. Writing past the configured size drops the oldest entries.
 */
public class FileCache {
    private final File dir;
    private CacheConfig config = new CacheConfig();
    private final IAVFSCache avfsCache = new IAVFSCache() {
        @Override
        public <T> T objectForKey(String key, Class<T> type) {
            String text = FileUtil.read(dir, name(key));
            // A missing file yields null for any type, and a String request gets the raw text back
            // without JSON parsing.
            if (text == null || type == String.class) {
                return type.cast(text);
            }
            return JSON.parseObject(text, type);
        }

        @Override
        public boolean containObjectForKey(String key) {
            return new File(dir, name(key)).isFile();
        }

        @Override
        public synchronized boolean setObjectForKey(String key, Object value) {
            // The directory is created on the first write; a null key or value stores nothing.
            if (key == null || value == null || !(dir.isDirectory() || dir.mkdirs())) {
                return false;
            }
            String text = value instanceof String ? (String) value : JSON.toJSONString(value);
            boolean written = FileUtil.write(dir, name(key), text);
            // Trim runs even when the write failed, so the size rule is applied after every
            // attempt.
            trim();
            return written;
        }

        @Override
        public boolean removeObjectForKey(String key) {
            return new File(dir, name(key)).delete();
        }

        @Override
        public synchronized boolean removeAllObject() {
            File[] files = dir.listFiles();
            boolean all = true;
            for (int i = 0; files != null && i < files.length; i++) {
                all &= files[i].delete();
            }
            return all;
        }
    };

    FileCache(File dir) {
        this.dir = dir;
    }

    public void setConfig(CacheConfig config) {
        if (config != null) {
            this.config = config;
        }
    }

    public IAVFSCache getAvfsCache() {
        return avfsCache;
    }

    private static String name(String key) {
        try {
            // String.valueOf makes a null key hash as the text "null"; the 16-byte digest becomes
            // 32 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        // Example: three 40-byte files with a cap of 100 total 120, so only the oldest is deleted,
        // leaving 80.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > config.cap(); i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}

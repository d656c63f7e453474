/*
 * Process-wide cache of size-aware objects keyed by string. Each object is wrapped in a
 * CachedSizeEntry, which holds it through a soft reference, so the garbage collector can reclaim
 * it under memory pressure. initCache or setCache must run before put, get2, remove, keys or
 * containsKey, since they use cache directly; only the first setCache call takes effect. The class
 * also has helpers for the web container's file cache folder.
 */
package unnamed;

import android.nirvana.core.cache.api.ISize;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

public class CacheManager {
    /**
     * Equals 16 MiB (16 × 1024 × 1024), the same cap initCache applies as a literal.
     */
    public static final long MAX_SIZE_BYTES = 16777216;
    public SizedCache<String> cache;
    /**
     * Makes assigning the cache one-shot; see setCache.
     */
    public boolean initialized = false;

    /**
     * Holder idiom: INSTANCE is created when InstanceHolder is first loaded, which happens on the
     * first getInstance call.
     */
    public static class InstanceHolder {
        public static final CacheManager INSTANCE = new CacheManager();

        public static CacheManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Once the soft reference is cleared, getSize reports 0, so a size-bounded cache stops
     * counting the reclaimed object.
     */
    public static class CachedSizeEntry implements ISize {
        public AtomicInteger accessCount;
        public Reference<ISize> ref;

        public CachedSizeEntry(ISize modelWithSize) {
            this.ref = createRef(modelWithSize);
            this.accessCount = new AtomicInteger(0);
        }

        public Reference<ISize> createRef(ISize modelWithSize) {
            return new SoftReference<>(modelWithSize);
        }

        public AtomicInteger getAccessCount() {
            return this.accessCount;
        }

        /**
         * Every call counts as one access, including calls made only to read the referent.
         */
        public Reference<ISize> getRef() {
            this.accessCount.getAndIncrement();
            return this.ref;
        }

        @Override
        public int getSize() {
            ISize modelWithSize = this.ref.get();
            if (modelWithSize == null) {
                return 0;
            }
            return modelWithSize.getSize();
        }
    }

    public static CacheManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public CacheManager() {
    }

    public boolean put(String key, ISize fabricate) {
        CachedSizeEntry entry = new CachedSizeEntry(fabricate);
        return cache.put(key, entry);
    }

    public boolean containsKey(String key) {
        return cache.keys().contains(key);
    }

    /**
     * Returns null both for a missing key and for an entry whose object was collected. The cast
     * relies on the stored values being CachedSizeEntry, as put stores them.
     */
    public ISize get2(String key) {
        CachedSizeEntry cached = (CachedSizeEntry) cache.get(key);
        if (cached == null) {
            return null;
        }
        return cached.getRef().get();
    }

    /**
     * Returns whatever the cache held for the key; for entries added with put, that is the
     * CachedSizeEntry wrapper rather than the original object.
     */
    public ISize remove(String key) {
        return cache.remove(key);
    }

    public void initCache() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        // The budget is min(maxMemory / 8, 16 MiB). A 64 MiB heap gives 8 MiB; a 512 MiB heap is
        // capped at 16 MiB. The int cast cannot overflow because the value is at most 16777216.
        int maxSizeBytes = (int) Math.min(maxMemory / 8, 16777216L);
        setCache(new LruCache2<>(maxSizeBytes));
    }

    public void setCache(SizedCache<String> cache) {
        // Later calls are ignored, so calling initCache after setCache keeps the first cache.
        if (!this.initialized) {
            this.initialized = true;
            this.cache = cache;
        }
    }

    public SizedCache<String> getCache() {
        return this.cache;
    }

    public Collection<String> keys() {
        return this.cache.keys();
    }

    public void clear() {
        if (this.cache == null) {
            return;
        }
        // Removes every key while holding the cache's monitor; with no cache yet, clear does
        // nothing.
        synchronized (this.cache) {
            for (String key : this.cache.keys()) {
                this.cache.remove(key);
            }
        }
    }

    /**
     * The web container's file cache folder for pictures (true) or other files, made when missing
     * (the camera bridge keeps its photos there).
     */
    public String getCacheDir(boolean images) {
        // The folder is wvcache/images or wvcache/files under the app cache directory; its path is
        // returned whether or not mkdirs succeeds.
        java.io.File dir = new java.io.File(com.alibaba.android.sourcingbase.SourcingBase.getInstance().getApplicationContext().getCacheDir(),
                "wvcache" + java.io.File.separator + (images ? "images" : "files"));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** Writes the bytes as the named picture file of the cache; false when it cannot. */
    public boolean writeToFile(CacheFileInfo info, byte[] bytes) {
        if (info == null || info.fileName == null || bytes == null) {
            return false;
        }
        // FileOutputStream truncates any existing file of that name, and try-with-resources closes
        // the stream on both paths.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(getCacheDir(true), info.fileName))) {
            out.write(bytes);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }
}

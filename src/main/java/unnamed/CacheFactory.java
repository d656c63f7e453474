package unnamed;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One file cache per module, kept under the app's cache dir ("avfs/<module>").
 */
public class CacheFactory {
    private static final CacheFactory INSTANCE = new CacheFactory();

    private final Map<String, FileCache> caches = new HashMap<>();

    public static CacheFactory getInstance() {
        return INSTANCE;
    }

    /** Null when the module name is empty or the app context is not set yet. */
    public synchronized FileCache cacheForModule(String module) {
        if (module == null || module.isEmpty() || SourcingBase.getInstance().getApplicationContext() == null) {
            return null;
        }
        FileCache cache = caches.get(module);
        if (cache == null) {
            File dir = new File(new File(SourcingBase.getInstance().getApplicationContext().getCacheDir(), "avfs"), module);
            cache = new FileCache(dir);
            caches.put(module, cache);
        }
        return cache;
    }

    public FileCache getFileCache(String module) {
        return cacheForModule(module);
    }
}

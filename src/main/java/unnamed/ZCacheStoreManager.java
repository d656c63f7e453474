package unnamed;

import android.alibaba.support.hybird.zcache.IZCacheConfigStore;

/**
 * The store ZCache keeps fetched content in, switched on only for the ZCache grey release.
 */
public class ZCacheStoreManager {
    private static final ZCacheStoreManager INSTANCE = new ZCacheStoreManager();
    private volatile boolean enabled;
    private volatile IZCacheConfigStore store;

    public static ZCacheStoreManager getInstance() {
        return INSTANCE;
    }

    public void enable() {
        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setConfigStore(IZCacheConfigStore store) {
        this.store = store;
    }

    /** @return null when the store is off or holds nothing for the URL */
    public String getCache(String url) {
        IZCacheConfigStore s = store;
        return enabled && s != null ? s.getCache(url) : null;
    }

    public void setCache(String url, String content) {
        IZCacheConfigStore s = store;
        if (enabled && s != null) {
            s.setCache(url, content);
        }
    }
}

package android.alibaba.support.hybird.zcache;

/**
 * Told when a new offline-package (ZCache) config arrives.
 */
public interface AscZCacheConfigListener {
    void onZCacheConfigUpdate(String config);
}

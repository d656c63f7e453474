package android.alibaba.support.hybird.zcache;

/**
 * Where ZCache keeps the content fetched for a URL (HybridFacade backs it with the early-load cache).
 */
public interface IZCacheConfigStore {
    String getCache(String url);

    void setCache(String url, String content);
}

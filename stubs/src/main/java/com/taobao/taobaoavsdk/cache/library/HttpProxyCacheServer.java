// Stand-in for the Taobao AV SDK's local caching proxy: no proxy runs here, so nothing is cached,
// no URL is ever a cache hit and a proxy URL is the source URL itself.
package com.taobao.taobaoavsdk.cache.library;

public class HttpProxyCacheServer {

    public boolean isCacheAvaiable() {
        return false;
    }

    public boolean isHitCache(String url) {
        return false;
    }

    public boolean isCompleterHitCache(String url) {
        return false;
    }

    public String getProxyUrl(String url) {
        return url;
    }
}

package com.alibaba.android.intl.dp.cache;

/**
 * A stored config body with the version it was downloaded at.
 */
public interface ICache {
    void clearVersion();

    String getCache();

    String getVersion();

    void saveCache(String response, String version);
}

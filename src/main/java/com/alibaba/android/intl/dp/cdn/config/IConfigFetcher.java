/*
 * Contract for loading one config, either by key with a default URL and cache, or from one URL at
 * a version.
 */
package com.alibaba.android.intl.dp.cdn.config;

import com.alibaba.android.intl.dp.cache.ICache;

public interface IConfigFetcher {
    void fetch(String configKey, ConfigFetcher.CDNResponse responseListener, String defaultConfigUrl, ICache cache);

    void sendRequestAsync(ConfigFetcher.CDNResponse cdnResponse, String configUrl, String version);
}

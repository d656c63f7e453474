package com.alibaba.android.intl.dp.cdn;

import com.alibaba.android.intl.dp.bean.DataPhantConfig;
import com.alibaba.android.intl.dp.cache.Cache;
import com.alibaba.android.intl.dp.utils.FetchCallback;

/**
 * One downloaded config (experiments, white list or launched tests): loads it from its cache and
 * fetches it from the CDN.
 */
public interface ICDNFetcher {
    void fetch(DataPhantConfig config);

    Cache getCache();

    void initCache();

    void loadNetDataIgnoreCache(DataPhantConfig config, FetchCallback callback);
}

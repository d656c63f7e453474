/*
 * Debug tool bound to one fetcher manager and one config at construction. reload forces a network
 * reload of that config, ignoring the cache.
 */
package com.alibaba.android.intl.dp.debug;

import com.alibaba.android.intl.dp.bean.DataPhantConfig;
import com.alibaba.android.intl.dp.cdn.CDNFetcherManager;
import com.alibaba.android.intl.dp.utils.FetchCallback;

public class DataPhantDebugTool implements IDataPhantDebugTool {
    private final CDNFetcherManager mFetcher;
    private final DataPhantConfig mConfig;

    public DataPhantDebugTool(CDNFetcherManager fetcher, DataPhantConfig config) {
        mFetcher = fetcher;
        mConfig = config;
    }

    @Override
    public void reload(FetchCallback callback) {
        // With a null config nothing is fetched, and the callback never runs.
        if (mConfig != null) {
            mFetcher.loadNetDataIgnoreCache(mConfig, callback);
        }
    }
}

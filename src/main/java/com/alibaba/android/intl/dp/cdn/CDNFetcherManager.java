/*
 * Fans each call out to three fetchers (experiment config, white list, launch config), which all
 * share one completion runnable, so that runnable can run once per fetcher. For forced network
 * loads, a single CNDFetcherFlag per call counts completions so that the caller's callback fires
 * only once the flag reports the batch done.
 */
package com.alibaba.android.intl.dp.cdn;

import com.alibaba.android.intl.dp.bean.DataPhantConfig;
import com.alibaba.android.intl.dp.track.EventTrack;
import com.alibaba.android.intl.dp.utils.FetchCallback;

import java.util.concurrent.CopyOnWriteArraySet;

public class CDNFetcherManager {

    /**
     * Iteration follows insertion order and works on a snapshot of the set.
     */
    private final CopyOnWriteArraySet<ICDNFetcher> mCdnFetchers = new CopyOnWriteArraySet<>();

    public CDNFetcherManager(Runnable onInitFinished) {
        mCdnFetchers.add(new ConfigCDNFetcher(onInitFinished));
        mCdnFetchers.add(new WhiteListCDNFetcher(onInitFinished));
        mCdnFetchers.add(new LaunchCDNFetcher(onInitFinished));
    }

    /**
     * Each fetcher gets its own wrapper, but all wrappers share the same flags. Every completion
     * bumps progress, and the caller is called on any completion after which isFetchComplete
     * holds.
     */
    private FetchCallback getBarrierCallback(FetchCallback conjunctionCallback, CNDFetcherFlag flags) {
        return () -> {
            flags.increaseProgress();
            if (flags.isFetchComplete() && conjunctionCallback != null) {
                conjunctionCallback.call();
            }
        };
    }

    public void fetch(DataPhantConfig config) {
        for (ICDNFetcher cdnFetcher : mCdnFetchers) {
            if (cdnFetcher == null) {
                continue;
            }
            cdnFetcher.fetch(config);
        }
    }

    public void initCache() {
        for (ICDNFetcher cdnFetcher : mCdnFetchers) {
            if (cdnFetcher == null) {
                continue;
            }
            cdnFetcher.initCache();
        }
        EventTrack.sendLog("磁盘缓存加载结束");
    }

    public void loadNetDataIgnoreCache(final DataPhantConfig config, FetchCallback conjunctionCallback) {
        CNDFetcherFlag flag = new CNDFetcherFlag();
        for (ICDNFetcher cdnFetcher : mCdnFetchers) {
            if (cdnFetcher == null) {
                continue;
            }
            cdnFetcher.loadNetDataIgnoreCache(config, getBarrierCallback(conjunctionCallback, flag));
        }
    }
}

package com.alibaba.intl.android.tc.open;

import com.alibaba.intl.android.tc.debug.TcLog;
import com.alibaba.intl.android.tc.link.loader.PreloaderManager;

/**
 * Prefetches the data of traffic landing pages: each task's URL goes to the landing-page
 * preloaders (none taking it means nothing is prefetched).
 */
public class PrefetchHandleCenter {

    /**
     * A landing page to prefetch.
     */
    public interface CustomLink {
        String getUrl();
    }

    private static final PrefetchHandleCenter sInstance = new PrefetchHandleCenter();

    public static PrefetchHandleCenter getInstance() {
        return sInstance;
    }

    public void addPrefetchTask(CustomLink link) {
        String url = link == null ? null : link.getUrl();
        if (url == null || url.isEmpty()) {
            return;
        }
        TcLog.d("PrefetchHandleCenter add:" + url + " taken:" + PreloaderManager.preload(url));
    }

    private PrefetchHandleCenter() {
    }
}

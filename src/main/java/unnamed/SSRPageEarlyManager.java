/*
 * Coordinates an early prefetch of a server-rendered page so that a later real request for the
 * same page can reuse it. handleEarlyPrefetch checks the UC core, the host allow list and config,
 * optionally checks zcache first on a background queue, then calls startEarlyRequest to record the
 * URL key, keep-alive window and start time. saveRealRequestCallback later stores the early
 * request's network callback and schedules its removal, and updateRealRequestCallback merges a
 * real request into it. Shared state is guarded by the instance lock.
 */
package unnamed;

import android.alibaba.support.hybird.ssrpage.base.util.SSRPageLogUtil;
import android.alibaba.support.hybird.ssrpage.base.util.SSRPageUtil;
import android.net.Uri;
import android.os.SystemClock;
import android.taobao.windvane.extra.core.WVCore;
import android.text.TextUtils;

import android.nirvana.core.async.TaskFactory;

import anetwork.channel.interceptor.Callback;

import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLogLevel;
import com.taobao.zcache.ResourceRequest;
import com.taobao.zcache.ResourceResponse;
import com.taobao.zcache.ResourceResponseCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SSRPageEarlyManager {

    //1s tolerance
    public static long toleranceMs = 1000;

    public static String TAG = "SSRPageEarlyManager";

    /**
     * URL of the current early request; null until startEarlyRequest runs, and returned by
     * handleEarlyPrefetch.
     */
    public String earlyUrlKey = null;

    /**
     * Keep-alive window of the current early request in milliseconds, also applied as the saved
     * callback's timeout.
     */
    public long keepAliveDurationMs = 5 * 1000;

    public long startTimeMs;

    public EarlyNetworkCallback earlyRequestCallback;

    public ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1);
    /**
     * Pending task that clears earlyRequestCallback; cancelled before a new one is scheduled or a
     * new early request is recorded.
     */
    public ScheduledFuture<?> refreshUcInfoFuture = null;

    public EarlyRequestInfo earlyRequest;
    public static long ZCACHE_TIMEOUT = 20; // 20ms

    public static volatile SSRPageEarlyManager instance;

    /**
     * Asks zcache for the URL and blocks the caller up to ZCACHE_TIMEOUT milliseconds for the
     * answer; returns true only when a response was stored in the holder and reports isSuccess.
     */
    public static boolean hasZCacheResource(final String url) {
        final ZCacheResponseHolder result = new ZCacheResponseHolder();
        final ResourceRequest request = new ResourceRequest(url);
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            ZCacheResourceLoader.requestResource(request,
                    new ResourceResponseCallback() {
                        @Override
                        public void finish(ResourceResponse resourceResponse) {
                            try {
                                result.wrapZCacheResourceResponse(resourceResponse);
                            } catch (Throwable e) {
                                // ignore
                            }
                            // Counted down even when wrapping fails, so the waiting thread is
                            // released at once rather than at the timeout.
                            latch.countDown();
                        }
                    });
            latch.await(ZCACHE_TIMEOUT, TimeUnit.MILLISECONDS);

        } catch (Throwable e) {
            SSRPageLogUtil.e(TAG, e.toString());
        }

        return result.zCacheResourceResponse != null && result.zCacheResourceResponse.isSuccess;
    }

    public SSRPageEarlyManager() {

    }

    /**
     * Double-checked lazy creation; the volatile field keeps other threads from seeing a partly
     * built instance.
     */
    public static SSRPageEarlyManager getInstance() {
        if (instance == null) {
            synchronized (SSRPageEarlyManager.class) {
                if (instance == null) {
                    instance = new SSRPageEarlyManager();
                }
            }
        }

        return instance;
    }

    public final void cancelClearFuture() {
        // Only a pending task is cancelled; cancel(true) interrupts it if running, which the clear
        // task checks before nulling the callback.
        if (refreshUcInfoFuture != null && !refreshUcInfoFuture.isDone()) {
            SSRPageLogUtil.d(TAG, "clearUnusedFuture");
            //尝试取消一个定时任务
            refreshUcInfoFuture.cancel(true);
        }
        
    }

    /**
     * Returns the unchanged URL whenever prefetch is skipped, and earlyUrlKey otherwise; on the
     * zcache path that key is returned before the background check finishes.
     */
    public synchronized String handleEarlyPrefetch(final String url, long keepAliveDurationMs, String pageIdentify) {
        if (!WVCore.d().m()) {
            SSRPageLogUtil.d(TAG, "uc is not init");
            return url;
        }

        if (keepAliveDurationMs <= 0) {
            SSRPageLogUtil.d(TAG, "keepAliveDurationMs must be greater that 0");
            return url;
        }

        Uri uri = null;
        try {
            uri = Uri.parse(url);
        } catch (Exception ex) {
            SSRPageLogUtil.d(TAG, ex.toString());
        }

        if (uri == null) {
            return url;
        }

        String host = uri.getHost();

        if (TextUtils.isEmpty(host) || !UcWebViewConfig.getInstance().isInSsrWhiteList(host)) {
            SSRPageLogUtil.d(TAG, "SSRPage Early is disabled");
            return url;
        }

        SSRPageLogUtil.d(TAG, "current host in ssrpage white list");

        // Config 0 enables prefetch, 1 enables it only when a page index exists for the URL, 2
        // disables it; any other value leaves it enabled.
        int earlyPrefetchEnableType = UcWebViewConfig.getInstance().getSsrPageEarlyConfig();

        boolean enableEarlyPrefetch = true;
        if (earlyPrefetchEnableType == 0) {
            enableEarlyPrefetch = true;
        } else if (earlyPrefetchEnableType == 1) {
            enableEarlyPrefetch = PageIndexManager.getInstance().getPageIndex(url) != null;
        } else if (earlyPrefetchEnableType == 2) {
            enableEarlyPrefetch = false;
        }

        if (!enableEarlyPrefetch) {
            SSRPageLogUtil.d(TAG, "SSRPage Early is disabled");
            return url;
        }

        if (TextUtils.isEmpty(pageIdentify)) {
            pageIdentify = "Default";
        }

        HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, String.format("start handleEarlyPrefetch, url is %s from %s scene, keepAliveDuration is %s", url, pageIdentify, keepAliveDurationMs));

        // Hosts on the detect list run the zcache check on the database queue, since
        // hasZCacheResource blocks its thread.
        if (UcWebViewConfig.getInstance().isInDetectZCacheList(host)) {
            final long finalKeepAliveDurationMs = keepAliveDurationMs;
            TaskFactory.forJob(new Callable<String>() {

                @Override
                public String call() throws Exception {
                    // 目标是未检测到zcache资源时，发起ssrp预请求
                    if (hasZCacheResource(url)) {
                        SSRPageLogUtil.d(TAG, "detect zcache, stop prefetch");
                        return null;
                    }

                    SSRPageLogUtil.d(TAG, "detect no zcache");

                    boolean newEarlyRequest = startEarlyRequest(url, finalKeepAliveDurationMs);
                    if (newEarlyRequest) {
                        SSRPageLogUtil.d(TAG, "start new the early request");
                        new EarlyPrefetchRequest(url);
                        // This runs off the calling thread, so earlyRequest is written under the
                        // same lock the synchronized methods use.
                        synchronized (SSRPageEarlyManager.this) {
                            earlyRequest = EarlyRequestInfo.create(url);
                        }
                        SSRPageMonitorReporter.reportEarlyRequest(earlyRequest);

                    }

                    return null;
                }
            }).executeOn(ExecutorRegistry.getDatabaseQueue());
        } else {
            boolean newEarlyRequest = startEarlyRequest(url, keepAliveDurationMs);
            if (newEarlyRequest) {
                SSRPageLogUtil.d(TAG, "start new the early request");
                new EarlyPrefetchRequest(url);
                this.earlyRequest = EarlyRequestInfo.create(url);
                SSRPageMonitorReporter.reportEarlyRequest(earlyRequest);
            }
        }

        return earlyUrlKey;
    }

    public synchronized String prefetchWithDefaultDuration(final String url,
                                                           String pageIdentify) {
        return handleEarlyPrefetch(url, 5000, pageIdentify);
    }

    /**
     * Replaces any pending clear task with one that nulls earlyRequestCallback after
     * keepAliveDurationMs plus 1000 ms, for example 6000 ms for a 5000 ms window.
     */
    public final void scheduleClearCallback() {
        cancelClearFuture();
        refreshUcInfoFuture = executor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (SSRPageEarlyManager.this) {
                        // An interrupt from cancel(true) skips the clear, so a callback saved
                        // after cancellation is kept.
                        if (!Thread.currentThread().isInterrupted()) {
                            earlyRequestCallback = null;
                        }
                    }
                    // keepAliveDurationMs + 1s 后将callback清空
                    SSRPageLogUtil.d(TAG, "clear the mEarlyRequestCallback");
                } catch (Throwable e) {
                    Logger5.error(TAG, e.toString());
                }
            }
        }, keepAliveDurationMs + 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Stores the callback only when the URL's real key matches the early key ignoring case; a
     * callback that is not an EarlyNetworkCallback makes the cast throw ClassCastException.
     */
    public synchronized void saveRealRequestCallback(String url, Callback networkRequest) {
        if (TextUtils.isEmpty(earlyUrlKey) || TextUtils.isEmpty(url)) {
            return;
        }

        String mEarlyUrlKeyBeforeRoute = SSRPageUtil.getRealKey(earlyUrlKey);

        String mEarlyUrlKeyInNetwork = SSRPageUtil.getRealKey(url);

        SSRPageLogUtil.d(TAG, "mEarlyUrlKeyBeforeRoute:" + mEarlyUrlKeyBeforeRoute);
        SSRPageLogUtil.d(TAG, "mEarlyUrlKeyInNetwork:" + mEarlyUrlKeyInNetwork);

        if (!mEarlyUrlKeyBeforeRoute.equalsIgnoreCase(mEarlyUrlKeyInNetwork)) {
            return;
        }

        EarlyNetworkCallback earlyNetworkCallback = (EarlyNetworkCallback) networkRequest;
        earlyNetworkCallback.setTimeoutMs(this.keepAliveDurationMs);
        this.earlyRequestCallback = earlyNetworkCallback;
        SSRPageLogUtil.d(TAG, "save the mEarlyRequestCallback");
        scheduleClearCallback();
    }

    /**
     * Returns false when there is no early key or URL, when the real keys differ ignoring case, or
     * when the callback was already cleared, and otherwise whatever merge returns.
     */
    public synchronized boolean updateRealRequestCallback(final String url,
                                                          Callback
                                                                  networkRequest) {
        if (TextUtils.isEmpty(earlyUrlKey) || TextUtils.isEmpty(url)) {
            return false;
        }

        String mEarlyUrlKeyOld = SSRPageUtil.getRealKey(earlyUrlKey);

        String mEarlyUrlKeyNew = SSRPageUtil.getRealKey(url);

        SSRPageLogUtil.d(TAG, "mEarlyUrlKey:" + mEarlyUrlKeyOld);
        SSRPageLogUtil.d(TAG, "mRealUrlKey:" + mEarlyUrlKeyNew);

        if (!mEarlyUrlKeyOld.equalsIgnoreCase(mEarlyUrlKeyNew)) {
            SSRPageLogUtil.d(TAG, "update realRequestCallback failed 1");
            return false;
        }

        if (this.earlyRequestCallback == null) {
            SSRPageLogUtil.d(TAG, "update realRequestCallback failed 2");
            return false;
        }

        final boolean mergeResult = earlyRequestCallback.merge(networkRequest, earlyRequest);

        return mergeResult;
    }

    /**
     * Returns false to reuse the running early request and true after recording a new one. Reuse
     * needs the same real key ignoring case, a saved callback below its reuse limit, and elapsed
     * time shorter than keepAliveDurationMs minus toleranceMs: with 5000 ms and 1000 ms, a repeat
     * at 3500 ms reuses, while one at 4500 ms starts fresh.
     */
    public synchronized boolean startEarlyRequest(String url, long keepAliveDuration
    ) {
        if (!TextUtils.isEmpty(earlyUrlKey)) {

            String mEarlyUrlKeyOld = SSRPageUtil.getRealKey(earlyUrlKey);

            String mEarlyUrlKeyNew = SSRPageUtil.getRealKey(url);

            SSRPageLogUtil.d(TAG, "mEarlyUrlKeyOld:" + mEarlyUrlKeyOld);
            SSRPageLogUtil.d(TAG, "mEarlyUrlKeyNew:" + mEarlyUrlKeyNew);

            if (mEarlyUrlKeyOld.equalsIgnoreCase(mEarlyUrlKeyNew) && earlyRequestCallback != null && !earlyRequestCallback.isReuseLimitReached()) {
                SSRPageLogUtil.d(TAG, "mEarlyRequestCallback is not null");

                long currentMs = SystemClock.elapsedRealtime();
                long startTime = this.startTimeMs;
                long elapseTime = currentMs - startTime;

                // reuse the previous request while it is still alive, minus the tolerance
                if (startTime > 0 && (keepAliveDurationMs > 0) && (elapseTime > 0)) {
                    // Compares against the previous request's window held in the field, not the
                    // keepAliveDuration passed in.
                    if ((elapseTime - (keepAliveDurationMs - toleranceMs)) < 0) {
                        SSRPageLogUtil.d(TAG, "can use the previous early request");
                        return false;
                    }
                }

            }

        }

        // Recording a new request drops the old callback and cancels its clear task, so a new
        // callback must come through saveRealRequestCallback.
        this.earlyUrlKey = url;
        this.earlyRequestCallback = null;
        // 新的keepAliveDurationMs

        this.keepAliveDurationMs = keepAliveDuration;
        this.startTimeMs = SystemClock.elapsedRealtime();

        cancelClearFuture();

        SSRPageLogUtil.d(TAG, "save the EarlyRequestStartInfo");

        return true;
    }

}

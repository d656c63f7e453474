// Stand-in for the Taobao AV SDK's pre-download manager: requests run on a small pool but there is
// no caching proxy behind them, so each one ends at once without loading anything.
package com.taobao.taobaoavsdk.cache;

import android.app.Application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PreDownloadManager {

    public static class HttpCacheClient {
        private final ThreadPoolExecutor processor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

        public Future<?> addHttpRequest(String proxyUrl, String userAgent, int length) {
            return processor.submit(() -> { });
        }

        public ExecutorService getHttpRequestProcessor() {
            return processor;
        }
    }

    private static final HttpCacheClient CLIENT = new HttpCacheClient();

    public static HttpCacheClient getHttpCacheClient() {
        return CLIENT;
    }

    public static void cancel(Application application, String cacheKey) {
    }
}

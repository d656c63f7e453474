/*
 * Image HTTP loader that routes every request through one lazily built chain: a
 * RetryPhenixConnection wrapping an HttpPhenixHttpLoader. executeLoad completes the URL, wraps the
 * caller's callback in a DelegateFinishCallback and returns whatever the chain's load returns.
 * Timeout settings go to the same chain and build it on first use. A separate counter,
 * isTraceLoadTime, flags calls at a fixed period.
 */
package com.alibaba.intl.android.picture.connection.phenix;

import com.alibaba.intl.android.picture.connection.AbstractHttpLoader;
import com.alibaba.intl.android.picture.utils.ImageUtil;
import com.taobao.phenix.entity.ResponseData;
import com.taobao.phenix.loader.network.HttpLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

public class SwitchPhenixConnection extends AbstractHttpLoader {
    private HttpLoader mHttpLoader = null;
    private HttpLoader mAnetLoader = null;

    /**
     * Period for isTraceLoadTime; zero or negative turns it off. Public, so it can change between
     * calls.
     */
    public int maxCount = 8;
    private int loadCount = 0;

    private final HttpLoader getHttpLoader() {
        if (mHttpLoader != null) {
            return mHttpLoader;
        }

        // Locks on the HttpPhenixHttpLoader class object, which all instances share, and rechecks
        // the field inside so one chain is built per instance.
        synchronized (HttpPhenixHttpLoader.class) {
            if (mHttpLoader == null) {
                mHttpLoader = new RetryPhenixConnection(new HttpPhenixHttpLoader());
            }
            return mHttpLoader;
        }
    }

    private HttpLoader getImageLoader() {
        return getHttpLoader();
    }

    /**
     * Trace with maxCount 8: loadCount starts at 0, so the first eight calls return false and
     * raise it to 8. The ninth returns true and resets it to 1, after which every eighth call
     * returns true.
     */
    private boolean isTraceLoadTime() {
        if (maxCount <= 0) {
            return false;
        }

        // XOR of two ints is zero only when they are equal.
        boolean trace = (maxCount ^ loadCount) == 0;
        if (trace) {
            this.loadCount = 1;
        } else {
            this.loadCount++;
        }
        return trace;
    }

    @Override
    public void connectTimeout(int timeout) {
        getImageLoader().connectTimeout(timeout);
    }

    @Override
    public void readTimeout(int to) {
        getImageLoader().readTimeout(to);
    }

    @Override
    public Future<?> executeLoad(String orgPath, Map<String, String> pParams, HttpLoader.FinishCallback finishCallback) {
        // The completed URL is both what the chain loads and what the delegate records.
        String fullPath = ImageUtil.completeUrl(orgPath);
        DelegateFinishCallback delegate = new DelegateFinishCallback(finishCallback, fullPath, pParams);
        return getImageLoader().load(fullPath, pParams, delegate);
    }

    public static class DelegateFinishCallback implements HttpLoader.FinishCallback {
        public static final int MAX_IMAGE_LENGTH = 2048 * 1024;
        HttpLoader.FinishCallback mFinishCallback;
        String mPath;
        Map<String,String> mParamMap;

        public DelegateFinishCallback(HttpLoader.FinishCallback finishCallback, String path, Map<String,String> pParams) {
            mFinishCallback = finishCallback;
            mPath = path;
            mParamMap = pParams;
            // Only the delegate gets the empty map; the chain still receives the original pParams,
            // null included.
            if (pParams == null) {
                mParamMap = new HashMap<>(1);
            }
        }

        @Override
        public void onError(Exception e) {
            // With a null inner callback, results are dropped without notice.
            if (mFinishCallback != null) {
                mFinishCallback.onError(e);
            }
        }

        /**
         * Both flags are ignored; only the response data is forwarded.
         */
        public void onFinished(ResponseData responseData, boolean z, boolean z1) {
            if (mFinishCallback != null) {
                mFinishCallback.onFinished(responseData);
            }
        }

        @Override
        public void onFinished(ResponseData responseData) {
            if (mFinishCallback != null) {
                mFinishCallback.onFinished(responseData);
            }
        }
    }
}

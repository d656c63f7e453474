/*
 * Wraps another HttpLoader: timeout calls pass straight through, and load completes the URL and
 * runs redirect-limit and loop checks. It then hands the request to the inner loader with a
 * ProxyFinishCallback, which logs errors in debug builds before forwarding results to the caller's
 * callback. load starts each request with a count of 1 and no previous URL, so both checks pass on
 * that entry call. load always returns null.
 */
package com.alibaba.intl.android.picture.connection.phenix;

import com.alibaba.intl.android.picture.utils.ImageUtil;
import com.alibaba.intl.android.picture.utils.LogUtil;
import com.taobao.phenix.entity.ResponseData;
import com.taobao.phenix.loader.network.HttpLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class RetryPhenixConnection implements HttpLoader {

    private HttpLoader mPInnerHttpLoader;
    /**
     * A count of 5 or more is rejected before any request is made.
     */
    public static final int MAXIMUM_REDIRECTS = 5;

    private boolean isKeepActive;

    public RetryPhenixConnection(HttpLoader pHttpLoader) {
        mPInnerHttpLoader = pHttpLoader;
    }

    @Override
    public void connectTimeout(int timeout) {
        mPInnerHttpLoader.connectTimeout(timeout);
    }

    @Override
    public void readTimeout(int to) {
        mPInnerHttpLoader.readTimeout(to);
    }

    @Override
    public Future<?> load(String pOrgPath, Map<String,String> pParams, FinishCallback callback) {
        try {
            String fullPath = ImageUtil.completeUrl(pOrgPath);
            int redirects = 1;
            URL currentUrl = new URL(fullPath);
            URL lastUrl = null;

            // The proxy keeps pParams so that the request forwarded to the inner loader reuses the
            // caller's parameter map.
            loadDataWithRedirects(currentUrl, redirects, lastUrl, new ProxyFinishCallback(callback,pParams));

        } catch (MalformedURLException e) {
            // A malformed URL is reported to the caller's callback directly, bypassing the proxy
            // and its logging.
            callback.onError(e);
        }

        return null;
    }

    private void loadDataWithRedirects(URL currentUrl, int redirects, URL lastUrl, ProxyFinishCallback callback) {
        if (LogUtil.debug()) {
            LogUtil.eMsg("HttpLoader", "loadDataWithRedirects " + "redirects=" + redirects + ",currentUrl=" + currentUrl
                    + ",lastUrl=" + lastUrl);
        }

        // Example: redirects 5 stops here with the error, while 4 proceeds.
        if (redirects >= MAXIMUM_REDIRECTS) {
            callback.onError(new IOException("Too many (> " + MAXIMUM_REDIRECTS + ") redirects!"));
            return;
        }

        try {
            // URI equality compares the parsed components, unlike URL.equals, which can do host
            // lookups. A URL that cannot be converted skips the loop check and is loaded anyway.
            if (lastUrl != null && currentUrl.toURI().equals(lastUrl.toURI())) {
                callback.onError(new IOException("In re-direct loop"));
                return;
            }
        } catch (URISyntaxException e) {}

        // The proxy supplies both the params and the callback, so the inner loader's results come
        // back through it.
        mPInnerHttpLoader.load(currentUrl.toString(), callback.paramMap, callback);
    }

    /**
     * Sits between the inner loader and the caller's callback; its currentUrl and redirects fields
     * appear only in the debug log line.
     */
    public class ProxyFinishCallback implements FinishCallback {

        private FinishCallback mInnerCallback;
        private URL currentUrl;
        private int redirects;
        private Map<String,String> paramMap;

        public ProxyFinishCallback(FinishCallback pcallback, Map<String,String> param) {
            mInnerCallback = pcallback;
            paramMap = param;
        }

                /**
                 * Returns the first value listed for key, or null when the map is null or the key
                 * has no values.
                 */
                public String getHeaderField(Map<String, List<String>> headerFields, String key) {
                    if (headerFields == null) {
                        return null;
                    }
                    List<String> values = headerFields.get(key);
                    return values != null && !values.isEmpty() ? values.get(0) : null;
        }

        public int getRedirects() {
            return redirects;
        }

        public void setCurrentUrl(URL url) {
            currentUrl = url;
        }

        @Override
        public void onError(Exception e) {
            if (LogUtil.debug()) {
                LogUtil.eMsg("HttpLoader", "onError " + "redirects=" + redirects + ",currentUrl=" + currentUrl, e);
            }
            mInnerCallback.onError(e);
        }

        @Override
        public void onFinished(ResponseData responseData) {
            mInnerCallback.onFinished(responseData);
        }

        /**
         * Drops both flags and forwards only the response data.
         */
        public void onFinished(ResponseData responseData, boolean z, boolean z1) {
            mInnerCallback.onFinished(responseData);
        }

    }

}

/*
 * Fetches one image over HttpURLConnection on the calling thread and reports the outcome through a
 * Phenix FinishCallback. executeLoad completes the URL, opens a connection set up from the timeout
 * and keep-alive fields, connects, and on status 200 passes the open body stream and its length to
 * onFinished. Every other status, and each failure along the way, ends in onError, with negative
 * codes marking failures before a status was read. The method always returns null, so callers get
 * no Future to cancel.
 */
package com.alibaba.intl.android.picture.connection.phenix;

import com.alibaba.intl.android.picture.ImageLoaderRuntime;
import com.alibaba.intl.android.picture.connection.AbstractHttpLoader;
import com.alibaba.intl.android.picture.connection.util.HttpHeaderUtil;
import com.alibaba.intl.android.picture.exception.ResponseFailureException;
import com.alibaba.intl.android.picture.utils.ImageUtil;
import com.taobao.phenix.entity.ResponseData;
import com.taobao.phenix.loader.network.HttpLoader;
import com.taobao.phenix.loader.network.NetworkResponseException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public class HttpPhenixHttpLoader extends AbstractHttpLoader {

    /**
     * Timeouts in milliseconds, 20 seconds each until connectTimeout or readTimeout replaces them;
     * executeLoad applies them to every connection it opens.
     */
    protected int mConnectTime = 20000;
    protected int mReadTime = 20000;
    /**
     * When false, each request sends Connection: close instead of leaving the socket open for
     * reuse.
     */
    protected boolean isKeepActive = true;

    /**
     * One verifier instance is shared by every HTTPS connection this loader opens.
     */
    private final HostnameVerifier mHostVerifier = new PhenixHostnameVerifier();

    @Override
    public void connectTimeout(int timeout) {
        mConnectTime = timeout;
    }

    @Override
    public void readTimeout(int to) {
        mReadTime = to;
    }

    @Override
    public Future<?> executeLoad(String orgPath, Map<String, String> pParams, HttpLoader.FinishCallback finishCallback) {

        try {
            String fullPath = ImageUtil.completeUrl(orgPath);

            // Tags the caller's map before the Accept header is built from it; a null map skips
            // the tag.
            if (pParams != null) {
                pParams.put("HttpLoaderType", "URLConnection");
            }

            // Failures before any response exists use negative codes: -1 bad URL, -2 open failure,
            // -3 connect failure.
            URL url;
            try {
                url = new URL(fullPath);
            } catch (Exception e) {
                throw new NetworkResponseException(-1, "Url Error", -1, e);
            }

            HttpURLConnection connection;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Accept", HttpHeaderUtil.getAcceptForHeader(pParams, false));
            } catch (Exception e) {
                throw new NetworkResponseException(-2, "Connection Opean Error", -2, e);
            }

            if (!isKeepActive()) {
                connection.setRequestProperty("Connection", "close");
            }

            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setHostnameVerifier(mHostVerifier);
            }

            // Redirects are disabled only when the runtime says so; otherwise HttpURLConnection
            // keeps its default.
            if (!ImageLoaderRuntime.getFollowRedirects()) {
                connection.setInstanceFollowRedirects(false);
            }

            connection.setConnectTimeout(mConnectTime);
            connection.setReadTimeout(mReadTime);
            connection.setUseCaches(false);
            connection.setDoInput(true);

            try {
                connection.connect();
            } catch (IOException e) {
                // No response was received, so the header map is empty.
                throw new ResponseFailureException(-3, "Connect Error", new HashMap<>());
            }

            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException e) {
                // Releases the connection before the IOException travels to the outer catch, which
                // reports it as code -4.
                connection.disconnect();
                throw e;
            }

            // Only exactly 200 counts as success; 204, 206, 304 or an unfollowed 3xx all go to
            // onError with their status code.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // getContentLength gives -1 when the server sends no length. The connection is not
                // disconnected on this path because the stream passed on still holds the body to
                // be read.
                int Content_Length = connection.getContentLength();
                ResponseData responseData = new ResponseData(connection.getInputStream(), Content_Length);
                finishCallback.onFinished(responseData);
            } else {
                String responseMsg = null;
                try {
                    responseMsg = connection.getResponseMessage();
                } catch (Throwable e) {
                    // A failing status-line lookup falls back to text such as ErrorCode:[404].
                    responseMsg = "ErrorCode:[" + responseCode + "]";
                }

                // The finally disconnects even if the callback throws, after which the exception
                // reaches the outer catch.
                try {
                    finishCallback.onError(new ResponseFailureException(responseCode, responseMsg, connection.getHeaderFields()));
                } finally {
                    connection.disconnect();
                }
            }

        } catch (Exception e) {
            // Any Exception escaping the steps above, callback failures included, is wrapped as
            // code -4 named by its simple class name, for example
            // LoadImageError-SocketTimeoutException.
            finishCallback.onError(new NetworkResponseException(-4, "LoadImageError-" + e.getClass().getSimpleName(), -4, e));
        }

        return null;
    }


    public void setIsKeepActive(boolean pIsActive) {
        this.isKeepActive = pIsActive;
    }

    public boolean isKeepActive() {
        return this.isKeepActive;
    }

}

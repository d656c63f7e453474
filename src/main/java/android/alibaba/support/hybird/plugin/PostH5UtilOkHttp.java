/*
 * Sends a web page's form POST through OkHttp on a background queue and returns the response to
 * OnHttpListener as an HttpResult. requestH5Post builds a fresh client for each call, with an
 * OkHttpCookieJar backed by the CookieManager from createCookieHandler. That manager packs all
 * Set-Cookie values of a response into one encoded cookie on put and unpacks it on get. When
 * NetworkManager supplies an SSL builder, its socket factory is cached in a static field and
 * paired with the platform's default X509 trust manager.
 */
package android.alibaba.support.hybird.plugin;

import android.net.Uri;

import com.alibaba.android.intl.hybrid.models.HybridRequest;
import com.alibaba.intl.android.network.NetworkManager;
import com.alibaba.intl.android.network.extras.DefaultParamsUtil;
import com.alibaba.intl.android.network.http.ssl.SSLBuilder;
import com.uc.webview.export.WebView;

import android.nirvana.core.async.TaskFactory;

import unnamed.ExecutorRegistry;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import unnamed.HybridEnvironment;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PostH5UtilOkHttp {

    public static SSLSocketFactory sslSocketFactory;

    public static CookieHandler createCookieHandler() {
        // The get and put overrides work as a pair: put stores the joined, encoded string as one
        // cookie and get reverses it. Changing one format without the other breaks the splitting
        // done in OkHttpCookieJar.
        return new CookieManager() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
                Map<String, List<String>> headers = super.get(uri, requestHeaders);

                Map<String, List<String>> tempHeaders = new HashMap<>();
                //Copy each list so it can be modified.
                for (Map.Entry<String, List<String>> entry : headers.entrySet())
                    tempHeaders.put(entry.getKey(), new ArrayList<>(entry.getValue()));

                //Decode the cookies that were stored as `encode_cookie=...`.
                List<String> cookies = tempHeaders.get("Cookie");
                if (cookies != null) {
                    List<String> newCookies = new ArrayList<>();
                    for (String cookie : cookies) {
                        if (cookie.startsWith("encode_cookie=")) {
                            // Removing the prefix and decoding gives back the semicolon-joined
                            // string that put built, for example "a=1; path=/;b=2".
                            String newCookie = Uri.decode(cookie.replace("encode_cookie=", ""));
                            newCookies.add(newCookie);
                        } else {
                            newCookies.add(cookie);
                        }
                    }
                    tempHeaders.put("Cookie", newCookies);
                }

                return tempHeaders;
            }

            @Override
            public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
                Map<String, List<String>> tempHeaders = new HashMap<>();
                //Copy each list so it can be modified.
                for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet())
                    tempHeaders.put(entry.getKey(), new ArrayList<>(entry.getValue()));

                //Join all Set-Cookie values into a single encoded cookie.
                List<String> encodedCookie = new ArrayList<>();
                // setCookie is the copied list held inside tempHeaders, so clearing and refilling
                // it below changes what super.put receives while the caller's map stays as it was.
                List<String> setCookie = tempHeaders.get("Set-Cookie");
                StringBuilder cookieStr = new StringBuilder();
                if (setCookie != null) {
                    for (String str : setCookie) {
                        // Each value gets a leading ';' and the first one is stripped after the
                        // loop, so "a=1; path=/" and "b=2" become "a=1; path=/;b=2".
                        cookieStr.append(';').append(str);
                    }
                    if (cookieStr.length() > 0 && cookieStr.charAt(0) == ';')
                        cookieStr.deleteCharAt(0);
                    // Uri.encode escapes ';', '=' and spaces, so the whole joined string is stored
                    // as the value of one cookie named encode_cookie. An empty Set-Cookie list
                    // still produces "encode_cookie=" with an empty value.
                    encodedCookie.add("encode_cookie=" + Uri.encode(cookieStr.toString()));
                }

                if (!encodedCookie.isEmpty() && setCookie != null) {
                    setCookie.clear();
                    setCookie.addAll(encodedCookie);
                }
                super.put(uri, tempHeaders);
            }
        };
    }

    /**
     * Lazily fills the static cache from NetworkManager's SSL builder. While no builder exists it
     * returns null and tries again on the next call.
     */
    public static SSLSocketFactory getSslSocketFactory() {
        if (sslSocketFactory == null) {
            SSLBuilder sslBuilder = NetworkManager.getSSLBuilder();
            if (sslBuilder != null) {
                sslSocketFactory = sslBuilder.getSocketFactoryInstance("weex");
            }
        }
        return sslSocketFactory;
    }

    /**
     * OkHttp's sslSocketFactory overload needs a trust manager alongside the factory. This takes
     * the first X509TrustManager from the default factory, initialised with a null KeyStore so the
     * system trust store is used, and throws IllegalStateException when none is found.
     */
    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    public static void requestH5Post(final HybridRequest hybridRequest, final WebView webView, final OnHttpListener listener) {
        if (listener != null) {
            // onHttpStart runs on the calling thread before anything is queued. The user agent is
            // also read here, so the background job only uses the captured string.
            listener.onHttpStart();
        }
        final String ua = webView.getSettings().getUserAgentString();

        TaskFactory.forJob(() -> {
            HttpResult result = new HttpResult();

            Request request = new Request.Builder()
                    .url(hybridRequest.mUrl)

                    .header("f-refer", "wv_h5")
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")

                    .header("User-Agent", ua)
                    .header("language", DefaultParamsUtil.getCurrentLanguage())
                    .header("currency", DefaultParamsUtil.getCurrentCurrency())
                    .header("region", DefaultParamsUtil.getCurrentAppCountry())
                    .header("utdid", HybridEnvironment.deviceId)

                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), hybridRequest.mH5PostParameter))
                    .build();

            CookieManager cookieHandler = new CookieManager();
            cookieHandler.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

            // Each call gets a new client and a new jar whose CookieManager starts with an empty
            // in-memory store. Cookies saved from a response are therefore seen only by later
            // requests of the same call, such as followed redirects.
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .cookieJar(new OkHttpCookieJar());
            SSLSocketFactory socketFactory = getSslSocketFactory();
            if (socketFactory != null) {
                clientBuilder.sslSocketFactory(socketFactory, defaultTrustManager());
            }
            OkHttpClient httpClient = clientBuilder.build();

            // execute blocks the queue thread. An IOException here, or from reading the body, goes
            // to onError, which reports null to the listener instead of a result.
            Response response = httpClient.newCall(request).execute();
            result.body = response.body().bytes();
            // The numeric code is stored as text in both fields, so 200 becomes "200".
            // contentType, errorMessage and headers are not set here.
            result.statusCodeText = result.statusCode = String.valueOf(response.code());
            result.statusMessage = response.message();

            return result;

        }).onSuccess(httpResult -> {
            if (listener != null) {
                listener.onHttpFinish(httpResult);
            }
        }).onError(err -> {
            if (listener != null) {
                listener.onHttpFinish(null);
            }
        }).onComplete(() -> {
        }).fire(ExecutorRegistry.getNetworkQueue());
    }

    /**
     * requestH5Post calls only two of these callbacks: onHttpStart before the request, and
     * onHttpFinish with the result or with null on failure.
     */
    public interface OnHttpListener {

        void onHttpStart();

        void onHttpUploadProgress(int uploadProgress);

        void onHeadersReceived(int statusCode, Map<String, List<String>> headers);

        void onHttpResponseProgress(int loadProgress);

        void onHttpFinish(HttpResult response);
    }

    public static class HttpResult {
        public String statusCode;
        public String contentType;
        public byte[] body;
        public String statusCodeText;
        public String statusMessage;
        public String errorMessage;
        public Map<String, Object> headers;
    }

}

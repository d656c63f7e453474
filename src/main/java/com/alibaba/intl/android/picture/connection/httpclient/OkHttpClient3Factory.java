/*
 * Lazily builds and caches one OkHttp client with fixed timeouts, connection retry, an optional
 * custom socket factory and ImageHostnameVerifier. The proxy setting is also read once from the
 * runtime configure and cached.
 */
package com.alibaba.intl.android.picture.connection.httpclient;

import com.alibaba.intl.android.picture.ImageLoaderConfigure;
import com.alibaba.intl.android.picture.ImageLoaderRuntime;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

public class OkHttpClient3Factory implements CallFactory<OkHttpClient> {

    /**
     * Both timeouts are in milliseconds, so each is ten seconds.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;

    private OkHttpClient okHttpClient;

    /**
     * Null means not read yet; after the first call it holds the configure value, or false if no
     * configure was available.
     */
    private Boolean enableNetworkProxy;

    @Override
    public boolean clearConnections() {
        if (okHttpClient != null) {
            okHttpClient.connectionPool()
                .evictAll();
        }
        // Reports true even when no client has been built yet.
        return true;
    }

    @Override
    public boolean enableNetworkProxy() {
        if (enableNetworkProxy == null) {
            ImageLoaderConfigure configure = ImageLoaderRuntime.getConfigure();
            if (configure != null) {
                enableNetworkProxy = configure.isEnableNetworkProxy();
            } else {
                enableNetworkProxy = false;
            }
        }
        return enableNetworkProxy;
    }

    @Override
    public OkHttpClient getCallFactory() {
        // Built on first call and reused afterwards, so later configuration changes do not affect
        // an existing client.
        if (okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);
            builder.retryOnConnectionFailure(true);

            // The custom socket factory and trust manager are installed only when SSLSocketClient
            // returns a factory; otherwise OkHttp's default is kept.
            final SSLSocketFactory sslSocketFactory = SSLSocketClient.getSSLSocketFactory();
            if (sslSocketFactory != null) {
                builder.sslSocketFactory(sslSocketFactory, SSLSocketClient.newX509TrustManager());
            }
            builder.hostnameVerifier(new ImageHostnameVerifier());
            okHttpClient = builder.build();
        }
        return okHttpClient;
    }
}

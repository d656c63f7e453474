package com.alibaba.intl.android.network.http.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS set-up and timeouts per host; every host gets the platform's trust and hostname checks.
 */
public class SSLBuilder {
    private long connectionTimeoutMillis = 30000;
    private long readTimeoutMillis = 45000;

    public SSLSocketFactory getSocketFactoryInstance(String host) {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    public HostnameVerifier getHostnameVerifierInstance(String host) {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    public long getConnectionTimeoutMillis(String host) {
        return connectionTimeoutMillis;
    }

    public long getReadTimeoutMillis(String host) {
        return readTimeoutMillis;
    }

    public void setTimeouts(long connectionTimeoutMillis, long readTimeoutMillis) {
        this.connectionTimeoutMillis = connectionTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }
}

/*
 * Gives every host the same answers: the platform's default socket factory and hostname verifier,
 * a 30 second connect timeout and a 45 second read timeout. The host argument does not change any
 * result.
 */
package com.alibaba.intl.android.network.http.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS set-up and timeouts per host; every host gets the platform's trust and hostname checks.
 */
public class SSLBuilder {
    private static final long CONNECTION_TIMEOUT_MILLIS = 30000;
    private static final long READ_TIMEOUT_MILLIS = 45000;

    public SSLSocketFactory getSocketFactoryInstance(String host) {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    public HostnameVerifier getHostnameVerifierInstance(String host) {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    public long getConnectionTimeoutMillis(String host) {
        return CONNECTION_TIMEOUT_MILLIS;
    }

    public long getReadTimeoutMillis(String host) {
        return READ_TIMEOUT_MILLIS;
    }
}

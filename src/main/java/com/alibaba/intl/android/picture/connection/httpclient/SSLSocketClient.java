package com.alibaba.intl.android.picture.connection.httpclient;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS set-up of the image HTTP client: the platform's trust store. A null factory leaves the
 * client's default TLS set-up.
 */
public class SSLSocketClient {

    public static SSLSocketFactory getSSLSocketFactory() {
        X509TrustManager trustManager = newX509TrustManager();
        if (trustManager == null) {
            return null;
        }
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, null);
            return context.getSocketFactory();
        } catch (Exception e) {
            return null;
        }
    }

    public static X509TrustManager newX509TrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception e) {
            // no platform trust manager: the client keeps its default
        }
        return null;
    }
}

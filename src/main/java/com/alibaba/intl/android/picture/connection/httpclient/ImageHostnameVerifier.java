/*
 * Provides a hostname verifier that hands each check to the platform's default HTTPS verifier,
 * plus a static test that tells whether a hostname ends with one of a fixed set of domain
 * suffixes.
 */
package com.alibaba.intl.android.picture.connection.httpclient;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class ImageHostnameVerifier implements HostnameVerifier {

    /**
     * Matches by suffix with a leading dot, so "img.pictures.example" matches but the bare
     * "pictures.example" does not; null returns false.
     */
    public static boolean isSecurityHostname(String hostname) {
        if (hostname != null) {
            return hostname.endsWith(".assets-one.example")
                || hostname.endsWith(".assets-two.example")
                || hostname.endsWith(".assets-three.example")
                || hostname.endsWith(".pictures.example")
                || hostname.endsWith(".storefiles.example")
                || hostname.endsWith(".tradehub.example")
                || hostname.endsWith(".objectstore.example")
                || hostname.endsWith(".cloudhub.example")
                || hostname.endsWith(".edgenet.example")
                || hostname.endsWith(".shopfront.example")
                || hostname.endsWith(".wholesale.example")
                || hostname.endsWith(".travelhub.example")
                || hostname.endsWith(".logistics.example")
                || hostname.endsWith(".workchat.example")
                || hostname.endsWith(".brandstore.example")
                || hostname.endsWith(".globalshop.example")
                || hostname.endsWith(".marketplace.example")
                || hostname.endsWith(".mediahub.example")
                || hostname.endsWith(".webhosting.example")
                || hostname.endsWith(".analytics.example")
                || hostname.endsWith(".corpnet.example");
        }
        return false;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Verification itself does not consult the suffix list; the result is whatever the default
        // HttpsURLConnection verifier returns.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}

/*
 * Hostname verifier for HTTPS image connections that delegates to the Apache AbstractVerifier
 * checks with strict subdomain matching turned off.
 */
package com.alibaba.intl.android.picture.connection.phenix;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

public class PhenixHostnameVerifier extends AbstractVerifier {

    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        verify(host, cns, subjectAlts, false);
    }

    @Override
    public String toString() {
        return "IMAGE_VERIFIER";
    }
}

package com.alibaba.intl.android.picture.connection.phenix;

import com.alibaba.intl.android.picture.connection.httpclient.ImageHostnameVerifier;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

public class PhenixHostnameVerifier extends AbstractVerifier {

    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        if (ImageHostnameVerifier.isSecurityHostname(host)) {
            return;
        }

        verify(host, cns, subjectAlts, false);
    }

    @Override
    public String toString() {
        return "IMAGE_VERIFIER";
    }
}

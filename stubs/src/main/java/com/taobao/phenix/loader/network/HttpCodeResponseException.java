// Stand-in for the Phenix image SDK's network exception for a failed HTTP status: keeps the code.
package com.taobao.phenix.loader.network;

public class HttpCodeResponseException extends Exception {

    private final int httpCode;

    public HttpCodeResponseException(int httpCode) {
        super("HTTP status " + httpCode);
        this.httpCode = httpCode;
    }

    public int getHttpCode() {
        return httpCode;
    }
}

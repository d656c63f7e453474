// Stand-in for the Phenix image SDK's network failure: a status (or negative local code), a description and the loader's own code.
package com.taobao.phenix.loader.network;

public class NetworkResponseException extends HttpCodeResponseException {

    private final int extraCode;
    private final String desc;

    public NetworkResponseException(int httpCode, String desc, int extraCode, Throwable cause) {
        super(httpCode);
        this.extraCode = extraCode;
        initCause(cause);
        this.desc = desc;
    }

    public int getExtraCode() {
        return extraCode;
    }

    @Override
    public String getMessage() {
        return desc;
    }
}

package com.alibaba.openatm.exception;

/**
 * An IM failure with the error code of the IM engine (-1 when there is none) and its message.
 */
public class ImException extends Exception {

    private final int errorCode;
    private String paasErrorTips;

    public ImException(String message) {
        this(-1, message);
    }

    public ImException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    /**
     * @return the engine's code; the same as {@link #getErrorCode()}
     */
    public int getPaasErrorCode() {
        return errorCode;
    }

    /** Tips the IM PaaS sent with the error (e.g. a security notice), null when none. */
    public String getPaasErrorTips() {
        return paasErrorTips;
    }

    public void setPaasErrorTips(String paasErrorTips) {
        this.paasErrorTips = paasErrorTips;
    }
}

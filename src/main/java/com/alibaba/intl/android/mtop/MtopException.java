package com.alibaba.intl.android.mtop;

/**
 * A failed mtop call: the gateway's ret code and message, or a business status code, or only a
 * message when the failure was found on this side.
 */
public class MtopException extends Exception {

    private String errorCode;
    private String errorMsg;
    private int errorStatusCode;

    public MtopException(String errorMsg) {
        super(errorMsg);
        this.errorMsg = errorMsg;
    }

    public MtopException(String errorCode, String errorMsg) {
        super(errorCode + ": " + errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public MtopException(String errorCode, String errorMsg, Throwable cause) {
        this(errorCode, errorMsg);
        initCause(cause);
    }

    /**
     * The status code is also given as the error code, in its decimal form.
     */
    public MtopException(int errorStatusCode, String errorMsg) {
        super(errorStatusCode + ": " + errorMsg);
        this.errorStatusCode = errorStatusCode;
        this.errorCode = String.valueOf(errorStatusCode);
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getErrorStatusCode() {
        return errorStatusCode;
    }
}

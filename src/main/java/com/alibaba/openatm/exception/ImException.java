package com.alibaba.openatm.exception;

/**
 * An IM failure with the error code of the IM engine (-1 when there is none) and its message.
 */
public class ImException extends Exception {

    private final int errorCode;
    private String paasErrorCode;
    private String paasErrorTips;

    public ImException(String message) {
        this(-1, message);
    }

    public ImException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /** An error of the IM PaaS: its code, its message and the key of the tips shown for it. */
    public ImException(String paasErrorCode, String message, String paasErrorTips) {
        this(parseCode(paasErrorCode), message);
        this.paasErrorCode = paasErrorCode;
        this.paasErrorTips = paasErrorTips;
    }

    private static int parseCode(String code) {
        try {
            return code != null ? Integer.parseInt(code) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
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
    public String getPaasErrorCode() {
        return paasErrorCode != null ? paasErrorCode : String.valueOf(errorCode);
    }

    /** Tips the IM PaaS sent with the error (e.g. a security notice), null when none. */
    public String getPaasErrorTips() {
        return paasErrorTips;
    }

    public void setPaasErrorTips(String paasErrorTips) {
        this.paasErrorTips = paasErrorTips;
    }
}

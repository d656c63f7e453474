package com.alibaba.im.common.model.cloud;

/**
 * Why an upload of a chat file failed: an error code and its message.
 */
public class ImOssError {

    private final String errorCode;
    private final String msg;
    private int code;

    public ImOssError(String errorCode, String msg) {
        this.errorCode = errorCode;
        this.msg = msg;
    }

    /** The numeric codes of the send flows (4 prepare, 5 space, 6 size, 11 forward ...). */
    public ImOssError(int errorCode, String msg) {
        this(String.valueOf(errorCode), msg);
        code = errorCode;
    }

    /** The numeric code, 0 for an error named by text only. */
    public int getCode() {
        return code;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "ImOssError{errorCode=" + errorCode + ", msg=" + msg + "}";
    }
}

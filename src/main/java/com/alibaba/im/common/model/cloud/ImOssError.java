package com.alibaba.im.common.model.cloud;

/**
 * Why an upload of a chat file failed: an error code and its message.
 */
public class ImOssError {

    private final String errorCode;
    private final String msg;

    public ImOssError(String errorCode, String msg) {
        this.errorCode = errorCode;
        this.msg = msg;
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

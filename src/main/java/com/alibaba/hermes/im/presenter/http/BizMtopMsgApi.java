package com.alibaba.hermes.im.presenter.http;

/**
 * The chat's message calls over mtop: their result listener.
 */
public class BizMtopMsgApi {

    /** Hears the result of a call, or its error code and message. */
    public interface HttpResultListener<T> {
        void success(T result);

        void error(String errorCode, String errorMsg);
    }
}

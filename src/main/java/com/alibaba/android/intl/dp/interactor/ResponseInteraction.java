package com.alibaba.android.intl.dp.interactor;

import com.alibaba.android.intl.dp.bean.Response;
import com.alibaba.android.intl.dp.jni.DataPhantJNI;
import com.alibaba.intl.android.network.util.JsonMapper;

/**
 * Builds the client's responses: the engine's answer for a test key, or one of the client-side
 * errors (codes 1-4).
 */
public class ResponseInteraction {
    public static final int CODE_NOT_INIT = 1;
    public static final int CODE_INIT_ERROR = 2;
    public static final int CODE_NULL_RESULT = 3;
    public static final int CODE_EXCEPTION = 4;

    private Response error(int code, String message) {
        Response response = new Response();
        response.code = code;
        response.message = message;
        response.version = DataPhantJNI.configVersion();
        return response;
    }

    public Response notInit() {
        return error(CODE_NOT_INIT, "sdk not init");
    }

    public Response initError(Throwable e) {
        return error(CODE_INIT_ERROR, "init error: " + e);
    }

    public Response nullRes() {
        return error(CODE_NULL_RESULT, "null result");
    }

    public Response exception(Throwable e) {
        return error(CODE_EXCEPTION, "exception: " + e);
    }

    /** The engine's answer for the test key and the request (JSON); null when it gives none. */
    public Response abResult(String testKey, String requestJson) {
        String result = DataPhantJNI.ab(testKey, requestJson);
        return result == null ? null : JsonMapper.json2pojo(result, Response.class);
    }
}

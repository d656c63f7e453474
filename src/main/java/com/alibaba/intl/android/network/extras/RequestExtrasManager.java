package com.alibaba.intl.android.network.extras;

import com.alibaba.intl.android.network.core.Request;

import java.util.Map;

/**
 * Adds the simplified default parameters to plain HTTP requests as headers.
 */
public class RequestExtrasManager {

    /**
     * A header the request already has is kept.
     */
    public static void addRequestDefaultHeaders(Request request) {
        for (Map.Entry<String, String> entry : DefaultParamsUtil.getAppParams(true).entrySet()) {
            if (!request.getHeaders().containsKey(entry.getKey())) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }
}

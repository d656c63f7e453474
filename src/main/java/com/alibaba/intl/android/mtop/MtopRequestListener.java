package com.alibaba.intl.android.mtop;

import java.util.List;
import java.util.Map;

/**
 * Callbacks of MtopClient.asyncRequest, both run on the network thread: the response headers
 * first, then the whole response.
 */
public interface MtopRequestListener {

    void onFinished(MtopResponseWrapper mtopResponseWrapper);

    @Deprecated
    void onHeader(int responseCode, Map<String, List<String>> headers);
}

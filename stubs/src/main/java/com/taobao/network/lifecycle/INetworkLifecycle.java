// Stand-in for the network SDK's request-lifecycle listener: the stages of one request, each with
// the request id and the SDK's detail map.
package com.taobao.network.lifecycle;

import java.util.Map;

public interface INetworkLifecycle {
    void onRequest(String requestId, String bizId, Map<String, Object> requestInfo);

    void onFinished(String requestId, Map<String, Object> bizInfo);

    void onEvent(String requestId, String event, Map<String, Object> eventInfo);

    void onError(String requestId, Map<String, Object> bizInfo);

    void onCancel(String requestId, Map<String, Object> bizInfo);

    void onValidRequest(String requestId, String eventType, Map<String, Object> bizInfo);
}

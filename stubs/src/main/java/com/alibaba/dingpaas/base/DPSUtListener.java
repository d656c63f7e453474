// Stand-in for the IM PaaS SDK's (DingTalk DPS) listener of the engine's tracking events.
package com.alibaba.dingpaas.base;

import java.util.Map;

public interface DPSUtListener {
    void onEvent(String event, Map<String, String> params);
}

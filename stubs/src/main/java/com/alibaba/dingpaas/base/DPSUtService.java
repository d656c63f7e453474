// Stand-in for the IM PaaS SDK's (DingTalk DPS) tracking events of one user, handed to the listeners.
package com.alibaba.dingpaas.base;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DPSUtService {
    private final List<DPSUtListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(DPSUtListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    void track(String event, Map<String, String> params) {
        for (DPSUtListener listener : listeners) {
            listener.onEvent(event, params);
        }
    }
}

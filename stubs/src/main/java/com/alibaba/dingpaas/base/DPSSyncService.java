// Stand-in for the IM PaaS SDK's (DingTalk DPS) sync channel of one user: business listeners by topic.
package com.alibaba.dingpaas.base;

import java.util.HashMap;
import java.util.Map;

public final class DPSSyncService {
    private final Map<Integer, DPSSyncPlusBizEventListener> listeners = new HashMap<>();

    public synchronized void addSyncBizEventListener(int topic, DPSSyncPlusBizEventListener listener) {
        listeners.put(topic, listener);
    }

    /** Hands over data too long to push; answers whether the topic's listener acknowledged it. */
    public boolean dispatchTooLong(DPSSyncDataExtend extend) {
        DPSSyncPlusBizEventListener listener;
        synchronized (this) {
            listener = listeners.get(extend.topic);
        }
        if (listener == null) {
            return false;
        }
        DPSSyncPlusAck ack = new DPSSyncPlusAck();
        listener.onTooLong2(extend, ack);
        return ack.isAcked();
    }
}

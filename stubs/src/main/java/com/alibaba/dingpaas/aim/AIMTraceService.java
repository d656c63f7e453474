// Stand-in for the IM PaaS SDK's (DingTalk AIM) full-link trace points service of one signed-in user.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSUserId;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AIMTraceService {
    private final DPSUserId userId;
    private final List<AIMTraceListener> listeners = new CopyOnWriteArrayList<>();

    AIMTraceService(DPSUserId userId) {
        this.userId = userId;
    }

    public DPSUserId getUserId() {
        return userId;
    }

    public void registerTraceListener(AIMTraceListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterTraceListener(AIMTraceListener listener) {
        listeners.remove(listener);
    }

    /** Commits the point "received messages saved" (trace 1/2, step 300, code 1000) for messages that reached this user. */
    void commitMessagesSaved(ArrayList<AIMMessage> messages) {
        AIMFullLinkPointMsg point = new AIMFullLinkPointMsg();
        point.basePoint = new AIMFullLinkPointBase();
        point.basePoint.tcId = AIMMsgStore.nextId("tc");
        point.basePoint.traceType = "1";
        point.basePoint.subTraceType = "2";
        point.basePoint.stepId = "300";
        point.basePoint.code = "1000";
        for (AIMMessage message : messages) {
            AIMTraceMsgInfo info = new AIMTraceMsgInfo();
            info.msgId = message.mid;
            info.cid = message.cid;
            point.msgInfos.add(info);
            point.basePoint.ext.put("cid", message.cid);
        }
        for (AIMTraceListener listener : listeners) {
            listener.onCommitMsgPoint(point);
        }
    }
}

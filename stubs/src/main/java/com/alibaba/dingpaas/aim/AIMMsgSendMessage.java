// Stand-in for the IM PaaS SDK's (DingTalk AIM) outgoing message: what the sender hands to the engine.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSUserId;

import java.util.ArrayList;
import java.util.HashMap;

public final class AIMMsgSendMessage {
    public String cid;
    public AIMMsgContent content;
    public ArrayList<DPSUserId> receivers = new ArrayList<>();
    public HashMap<String, String> extension;
    public HashMap<String, String> localExtension;

    public AIMMsgContent getContent() {
        return content;
    }

    public HashMap<String, String> getExtension() {
        return extension;
    }

    public AIMMsgSendMessage() {
    }

    public AIMMsgSendMessage(String cid, AIMMsgContent content, ArrayList<DPSUserId> receivers) {
        this.cid = cid;
        this.content = content;
        if (receivers != null) {
            this.receivers = receivers;
        }
    }
}

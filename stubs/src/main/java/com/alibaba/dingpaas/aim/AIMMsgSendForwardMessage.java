// Stand-in for the IM PaaS SDK's (DingTalk AIM) forward order: messages of one conversation sent again to another.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSUserId;

import java.util.ArrayList;
import java.util.HashMap;

public final class AIMMsgSendForwardMessage {
    public String cid;
    public ArrayList<String> mids = new ArrayList<>();
    public String toCid;
    public ArrayList<DPSUserId> receivers = new ArrayList<>();
    public HashMap<String, String> extension = new HashMap<>();

    public String getToCid() {
        return toCid;
    }
}

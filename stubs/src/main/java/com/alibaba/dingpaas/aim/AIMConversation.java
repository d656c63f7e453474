// Stand-in for the IM PaaS SDK's (DingTalk AIM) conversation record.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSUserId;

import java.util.ArrayList;
import java.util.HashMap;

public final class AIMConversation {
    public String cid;
    public AIMConvType type = AIMConvType.CONV_TYPE_SINGLE;
    public String bizType;
    public ArrayList<DPSUserId> userids = new ArrayList<>();
    public HashMap<String, String> extension = new HashMap<>();
    public HashMap<String, String> userExtension = new HashMap<>();
    public int redPoint;
    public long modifyTime;
    public long createdAt;
    public boolean muteNotification;
    public long topRank;
    public String draft;
    public AIMMessage lastMsg;

    public HashMap<String, String> getUserExtension() {
        return userExtension;
    }

    public HashMap<String, String> getExtension() {
        return extension;
    }
}

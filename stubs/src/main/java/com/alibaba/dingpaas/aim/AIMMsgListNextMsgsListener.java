// Stand-in for the IM PaaS SDK's (DingTalk AIM) callback of a page of newer messages (messages, whether more are left).
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSError;

import java.util.ArrayList;

public interface AIMMsgListNextMsgsListener {
    void onSuccess(ArrayList<AIMMessage> messages, boolean hasMore);

    void onFailure(ArrayList<ArrayList<AIMMessage>> partial, DPSError error);
}

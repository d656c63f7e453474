// Stand-in for the IM PaaS SDK's (DingTalk AIM) callback of a conversation lookup.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSError;

import java.util.ArrayList;

public interface AIMConvGetConvListener {
    void onSuccess(ArrayList<AIMConversation> conversations);

    void onFailure(DPSError error);
}

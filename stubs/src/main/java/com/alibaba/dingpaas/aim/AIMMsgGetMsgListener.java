// Stand-in for the IM PaaS SDK's (DingTalk AIM) callback of a message lookup on the server.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSError;

import java.util.ArrayList;

public interface AIMMsgGetMsgListener {
    void onSuccess(AIMMessage message);

    void onFailure(DPSError error);
}

// Stand-in for the IM PaaS SDK's (DingTalk AIM) callback of a message lookup in the local store.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSError;

import java.util.ArrayList;

public interface AIMMsgGetLocalMsgListener {
    void onSuccess(AIMMessage message);

    void onFailure(DPSError error);
}

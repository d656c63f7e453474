// Stand-in for the IM PaaS SDK's (DingTalk AIM) callback of a page of locally stored messages (messages, whether more are left).
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSError;

import java.util.ArrayList;

public interface AIMMsgListLocalMsgsListener {
    void onSuccess(ArrayList<AIMMessage> messages, boolean hasMore);

    void onFailure(DPSError error);
}

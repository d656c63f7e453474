// Stand-in for the IM PaaS SDK's (DingTalk AIM) answer of a pre-send hook: the message to send, or why it may not be sent.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSError;

public interface AIMMsgHookPreSendMsgListener {
    void onSuccess(AIMMessage message);

    void onFailure(DPSError error);
}

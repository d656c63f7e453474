// Stand-in for the IM PaaS SDK's (DingTalk AIM) callback of a message stored locally only.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSError;

public interface AIMMsgSendMsgToLocalListener {
    void onSuccess(AIMMessage message);

    void onFailure(DPSError error);
}

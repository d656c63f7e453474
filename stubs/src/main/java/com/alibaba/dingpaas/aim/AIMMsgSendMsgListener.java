// Stand-in for the IM PaaS SDK's (DingTalk AIM) callback of a message being sent: upload progress, then the stored message or the error.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSError;

public interface AIMMsgSendMsgListener {
    void onProgress(double progress);

    void onSuccess(AIMMessage message);

    void onFailure(DPSError error);
}

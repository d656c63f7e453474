// Stand-in for the IM PaaS SDK's (DingTalk AIM) callback of one message-service order.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSError;

public interface AIMMsgUpdateLocalExtensionListener {
    void onSuccess();

    void onFailure(DPSError error);
}

// Stand-in for the IM PaaS SDK's (DingTalk AIM) conversations service of one signed-in user.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSUserId;

public final class AIMConvService {
    private final DPSUserId userId;

    AIMConvService(DPSUserId userId) {
        this.userId = userId;
    }

    public DPSUserId getUserId() {
        return userId;
    }
}

// Stand-in for the IM PaaS SDK's (DingTalk AIM) messages service of one signed-in user.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSUserId;

public final class AIMMsgService {
    private final DPSUserId userId;

    AIMMsgService(DPSUserId userId) {
        this.userId = userId;
    }

    public DPSUserId getUserId() {
        return userId;
    }
}

// Stand-in for the IM PaaS SDK's (DingTalk AIM) full-link trace points service of one signed-in user.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSUserId;

public final class AIMTraceService {
    private final DPSUserId userId;

    AIMTraceService(DPSUserId userId) {
        this.userId = userId;
    }

    public DPSUserId getUserId() {
        return userId;
    }
}

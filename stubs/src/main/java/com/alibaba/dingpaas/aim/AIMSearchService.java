// Stand-in for the IM PaaS SDK's (DingTalk AIM) message search service of one signed-in user.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSUserId;

public final class AIMSearchService {
    private final DPSUserId userId;

    AIMSearchService(DPSUserId userId) {
        this.userId = userId;
    }

    public DPSUserId getUserId() {
        return userId;
    }
}

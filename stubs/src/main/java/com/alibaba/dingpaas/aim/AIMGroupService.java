// Stand-in for the IM PaaS SDK's (DingTalk AIM) group chats service of one signed-in user.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSUserId;

public final class AIMGroupService {
    private final DPSUserId userId;

    AIMGroupService(DPSUserId userId) {
        this.userId = userId;
    }

    public DPSUserId getUserId() {
        return userId;
    }
}

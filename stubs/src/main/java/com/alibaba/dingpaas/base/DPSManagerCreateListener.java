// Stand-in for the IM PaaS SDK's (DingTalk DPS) result of creating a user's manager.
package com.alibaba.dingpaas.base;

public interface DPSManagerCreateListener {
    void onSuccess(DPSManager manager);

    void onFailure(DPSError error);
}

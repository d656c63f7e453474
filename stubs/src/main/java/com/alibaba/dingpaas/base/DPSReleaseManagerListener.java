// Stand-in for the IM PaaS SDK's (DingTalk DPS) result of releasing a user's manager.
package com.alibaba.dingpaas.base;

public interface DPSReleaseManagerListener {
    void onSuccess();

    void onFailure(DPSError error);
}

// Stand-in for the IM PaaS SDK's (DingTalk DPS) sign-out result.
package com.alibaba.dingpaas.base;

public interface DPSLogoutListener {
    void onSuccess();

    void onFailure(DPSError error);
}

// Stand-in for the IM PaaS SDK's (DingTalk DPS) engine listener: local database events per user.
package com.alibaba.dingpaas.base;

public interface DPSEngineListener {
    void onDBError(DPSUserId userId, DPSError error);

    void onDBUpgradeStart(DPSUserId userId);

    void onDBUpgradeProgress(DPSUserId userId, double progress);
}

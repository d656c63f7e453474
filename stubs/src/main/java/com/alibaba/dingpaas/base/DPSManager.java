// Stand-in for the IM PaaS SDK's (DingTalk DPS) per-user manager: the user's sign-in service and
// the module instances made for that user.
package com.alibaba.dingpaas.base;

public final class DPSManager {
    private final DPSUserId userId;
    private final DPSAuthService authService;

    DPSManager(DPSUserId userId, DPSSettingService settings) {
        this.userId = userId;
        this.authService = new DPSAuthService(userId, settings);
    }

    public DPSUserId getUserId() {
        return userId;
    }

    public DPSAuthService getAuthService() {
        return authService;
    }
}

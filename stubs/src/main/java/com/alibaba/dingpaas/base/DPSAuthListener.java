// Stand-in for the IM PaaS SDK's (DingTalk DPS) sign-in listener of one user.
package com.alibaba.dingpaas.base;

public interface DPSAuthListener {
    void onConnectionStatusChanged(DPSConnectionStatus status);

    void onGetAuthCodeFailed(int errCode, String errMsg);

    void onLocalLogin();

    void onKickout(String info);

    void onDeviceStatus(int type, int deviceType, int status, long time);

    void onMainServerCookieRefresh(String cookie);
}

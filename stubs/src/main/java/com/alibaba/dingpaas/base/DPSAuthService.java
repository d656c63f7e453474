// Stand-in for the IM PaaS SDK's (DingTalk DPS) sign-in service of one user. login() asks the
// app's token provider (DPSSettingService#setAuthTokenCallback) for a token and walks the states
// CONNECTING, CONNECTED, AUTHING; a token with an access part signs the user in (AUTHED), a
// failed or empty one is reported through onGetAuthCodeFailed and leaves the user UNCONNECTED.
// There is no server: the token is the proof, as the app's gateway issued it.
package com.alibaba.dingpaas.base;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DPSAuthService {
    private final DPSUserId userId;
    private final DPSSettingService settings;
    private final List<DPSAuthListener> listeners = new CopyOnWriteArrayList<>();
    private volatile DPSConnectionStatus status = DPSConnectionStatus.CS_UNCONNECTED;
    private volatile String accessToken;

    DPSAuthService(DPSUserId userId, DPSSettingService settings) {
        this.userId = userId;
        this.settings = settings;
    }

    public void addListener(DPSAuthListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(DPSAuthListener listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    public DPSConnectionStatus getConnectionStatus() {
        return status;
    }

    public boolean isLocalLogin() {
        return status == DPSConnectionStatus.CS_AUTHED;
    }

    /** The access token the user signed in with, null while signed out. */
    public String getAccessToken() {
        return accessToken;
    }

    private void setStatus(DPSConnectionStatus newStatus) {
        status = newStatus;
        for (DPSAuthListener listener : new ArrayList<>(listeners)) {
            listener.onConnectionStatusChanged(newStatus);
        }
    }

    public void login() {
        if (status == DPSConnectionStatus.CS_AUTHED || status == DPSConnectionStatus.CS_AUTHING) {
            return;
        }
        setStatus(DPSConnectionStatus.CS_CONNECTING);
        setStatus(DPSConnectionStatus.CS_CONNECTED);
        setStatus(DPSConnectionStatus.CS_AUTHING);
        DPSAuthTokenCallback provider = settings != null ? settings.getAuthTokenCallback() : null;
        if (provider == null) {
            failAuth(DPSErrClientCode.TOKEN_FAILED.getValue(), "no token provider");
            return;
        }
        provider.onCallback(userId, new DPSAuthTokenGotCallback() {
            @Override
            public void onSuccess(DPSAuthToken token) {
                if (token == null || token.accessToken == null || token.accessToken.isEmpty()) {
                    failAuth(DPSErrClientCode.TOKEN_FAILED.getValue(), "empty token");
                    return;
                }
                accessToken = token.accessToken;
                setStatus(DPSConnectionStatus.CS_AUTHED);
            }

            @Override
            public void onFailure(int code, String reason) {
                failAuth(code, reason);
            }
        }, null);
    }

    private void failAuth(int code, String reason) {
        for (DPSAuthListener listener : new ArrayList<>(listeners)) {
            listener.onGetAuthCodeFailed(code, reason);
        }
        setStatus(DPSConnectionStatus.CS_UNCONNECTED);
    }

    public void logout(DPSLogoutListener listener) {
        accessToken = null;
        setStatus(DPSConnectionStatus.CS_UNCONNECTED);
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /** Another device took the session over: the user is signed out here. */
    public void kickout(String info) {
        accessToken = null;
        for (DPSAuthListener listener : new ArrayList<>(listeners)) {
            listener.onKickout(info);
        }
        setStatus(DPSConnectionStatus.CS_UNCONNECTED);
    }
}

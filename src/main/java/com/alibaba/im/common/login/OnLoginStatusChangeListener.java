package com.alibaba.im.common.login;

/**
 * Hears each change of an account's IM sign-in state, with the error code of the last failure,
 * the account's ali id and the channel ("dt") that changed.
 */
public interface OnLoginStatusChangeListener {
    void onLoginStatusChanged(ConnectionStatus status, int errorCode, String aliId, String userId);
}

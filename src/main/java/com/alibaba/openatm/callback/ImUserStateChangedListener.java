package com.alibaba.openatm.callback;

/**
 * Hears about a chat partner: his state (online state) by ali id, his typing state in the open
 * conversation, and the account logging out.
 */
public interface ImUserStateChangedListener {
    void onUserStateChanged(String aliId, int state);

    void onInputStatusChanged(int status);

    void logout();
}

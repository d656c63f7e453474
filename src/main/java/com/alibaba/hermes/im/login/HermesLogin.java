package com.alibaba.hermes.im.login;

import android.alibaba.track.base.model.TrackFrom;

import com.alibaba.im.common.ImEngine;
import com.alibaba.openatm.callback.AtmCallback;

/**
 * Signs an account in to the IM (the conversation list's reconnect, the chat page's start).
 */
public final class HermesLogin {

    private HermesLogin() {
    }

    /** Logs the account's IM engine in; the callback (may be null) hears how it ended. */
    public static void doLogin(String selfAliId, AtmCallback<Boolean> callback, TrackFrom trackFrom) {
        ImEngine.withAliId(selfAliId).getLoginService().login(callback, trackFrom);
    }
}

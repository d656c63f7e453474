package com.alibaba.im.common.login;

import android.alibaba.track.base.model.TrackFrom;

import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.openatm.callback.AtmCallback;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.callback.ImConnectionListener;
import com.alibaba.openatm.callback.ImPushListener;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.openim.DTImCore;

import java.util.List;

/**
 * IM sign-in of one account: signing in and out, its state and the listeners of state changes,
 * of the link and of new messages pushed to the account.
 */
public interface ImLoginService {

    void login(AtmCallback<Boolean> callback, TrackFrom trackFrom);

    void reLogin();

    /** Signs in again when the account was signed in before and is not now. */
    void reLoginIfNeed();

    void imLogout(ImCallback<Boolean> callback, TrackFrom trackFrom);

    boolean isLogin();

    boolean isLoggingIn();

    /** Signed out because the account signed in elsewhere. */
    boolean isKickOff();

    /** Whether a sign-in of this account has succeeded since the process started. */
    boolean getHasSucceed();

    ConnectionStatus getLoginStatus();

    int getConnectionErrorCode();

    String getLoginFailInfo();

    DTImCore getDTImCore();

    void addLoginStatusChangeListener(OnLoginStatusChangeListener listener);

    void removeLoginStatusChangeListener(OnLoginStatusChangeListener listener);

    List<OnLoginStatusChangeListener> getAllLoginStatusChangeListeners();

    void addDpsManagerListener(DPSMangerStatusListener listener);

    void removeDpsManagerListener(DPSMangerStatusListener listener);

    void registerConnectionListener(ImConnectionListener listener);

    void unregisterConnectionListener(ImConnectionListener listener);

    void registerMessagePushListener(ImPushListener<ImMessage> listener);

    void unregisterMessagePushListener(ImPushListener<ImMessage> listener);

    /** New messages the engine stored for the account. */
    void onMsgAdded(List<AIMMessage> aimMessages);
}

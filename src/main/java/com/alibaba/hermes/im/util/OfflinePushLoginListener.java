/*
 * Login listener that ChatOfflinePushBefore registers while an offline-push chat is waiting for IM
 * login. On an AUTHED status it opens the stored target only if both ids are digits-only and the
 * authed aliId matches the stored self id. It then posts destroy on the main handler, which
 * unregisters the listener after any AUTHED event, matched or not.
 */
package com.alibaba.hermes.im.util;

import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.im.common.login.ConnectionStatus;
import com.alibaba.im.common.login.OnLoginStatusChangeListener;
import com.alibaba.openatm.util.ImUtils;

class OfflinePushLoginListener implements OnLoginStatusChangeListener {

    final ChatOfflinePushBefore pushBefore;

    public OfflinePushLoginListener(ChatOfflinePushBefore pushBefore) {
        super();
        this.pushBefore = pushBefore;
    }

    @Override
    public void onLoginStatusChanged(ConnectionStatus status, int errorCode, String aliId, String userId) {
        if (status == ConnectionStatus.AUTHED) {
            // Example: a stored self id "123" opens the chat only when aliId is "123". Any other
            // authed id skips the open, but still removes the listener registered with that authed
            // id's engine.
            if (pushBefore.mTempTarget != null && ImUtils.isDigitsOnly(pushBefore.mTempTarget.getSelfAliId()) && ImUtils.isDigitsOnly(pushBefore.mTempTarget.getTargetAliId()) && TextUtils.equals(aliId, pushBefore.mTempTarget.getSelfAliId())) {
                ImUtils.openChat(SourcingBase.getInstance().getApplicationContext(), pushBefore.mTempTarget,
                        "offline_push", "offline");
            }
            // 监听到之后remove
            pushBefore.mHandler.post(() -> pushBefore.destroy(aliId));
        }
    }
}

package com.alibaba.hermes.im.util;

import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.im.common.login.ConnectionStatus;
import com.alibaba.im.common.login.OnLoginStatusChangeListener;
import com.alibaba.openatm.util.ImUtils;

/**
 * On AUTHED, opens the stored chat only if both stored ids are digits only and the authed aliId
 * equals the stored self id.
 */
class ChatOfflinePushBefore$1 implements OnLoginStatusChangeListener {

    final ChatOfflinePushBefore this$0;

    public ChatOfflinePushBefore$1(ChatOfflinePushBefore this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onLoginStatusChanged(ConnectionStatus status, int errorCode, String aliId, String userId) {
        // Any AUTHED event removes the listener, whether or not it matched; the removal is posted
        // to the main thread.
        if (status == ConnectionStatus.AUTHED) {
            if (this$0.mTempTarget != null && ImUtils.isDigitsOnly(this$0.mTempTarget.getSelfAliId()) && ImUtils.isDigitsOnly(this$0.mTempTarget.getTargetAliId()) && TextUtils.equals(aliId, this$0.mTempTarget.getSelfAliId())) {
                ImUtils.openChat(SourcingBase.getInstance().getApplicationContext(), this$0.mTempTarget,
                        "offline_push", "offline");
            }
            // 监听到之后remove
            this$0.mHandler.post(() -> this$0.destroy(aliId));
        }
    }
}

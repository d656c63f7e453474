/*
 * Turns app lifecycle callbacks into login-service actions. Going to background sets the owner's
 * background flag and tells its connection tracker. Returning to foreground first re-logs in if
 * the app was backgrounded earlier, then tells the tracker, then runs conversation compensation on
 * the main thread 3 seconds later.
 */
package com.alibaba.im.common.login;

import com.alibaba.im.common.conversation.recover.ImConvCompensation;
import com.alibaba.im.common.utils.SysUtil;

class ForegroundChangeListener implements SysUtil.AppLifecycleListener {

    final ImLoginServiceDT owner;

    public ForegroundChangeListener(ImLoginServiceDT paasImLoginService) {
        this.owner = paasImLoginService;
    }

    @Override
    public void background() {
        owner.mHadEnterBackground = true;
        owner.mConnectStableTrack.onForegroundChange(false);
    }

    @Override
    public void foreground() {
        if (owner.mHadEnterBackground) {
            owner.reLoginIfNeed();
        }
        owner.mConnectStableTrack.onForegroundChange(true);
        owner.mUiHandler.postDelayed(() -> {
            ImConvCompensation.getInstance().compensation(owner.mSelfAliId);
        }, 3000);
    }
}

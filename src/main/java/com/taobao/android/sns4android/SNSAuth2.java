/*
 * Keeps one process-wide OnSignInWayListener in a static field and forwards password sign-in
 * details to it; setting a listener replaces the earlier one, and notifying does nothing while
 * none is set.
 */
package com.taobao.android.sns4android;

import com.taobao.android.sns4android.google.OnSignInWayListener;

public class SNSAuth2 {
    private static OnSignInWayListener sOnSignInWayListener;

    public static OnSignInWayListener getOnSignInWayListener() {
        return sOnSignInWayListener;
    }

    public static void notifyPasswordSignIn(String loginName, String password) {
        if (sOnSignInWayListener != null) {
            sOnSignInWayListener.onSignInByPwd(loginName, password);
        }
    }

    public static void setOnSignInWayListener(OnSignInWayListener onSignInWayListener) {
        sOnSignInWayListener = onSignInWayListener;
    }
}

// Stand-in for the Gaea network library of the IM PaaS SDK (DingTalk): its one-time set-up with
// the application context; the stand-in engine has no native network stack to prepare.
package com.dingtalk.gaea.android;

import android.content.Context;

public final class Gaea {
    private static Context sContext;

    private Gaea() {
    }

    public static synchronized void Initialize(Context context) {
        if (sContext == null && context != null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static synchronized boolean isInitialized() {
        return sContext != null;
    }
}

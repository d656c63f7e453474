package com.alibaba.intl.android.apps.poseidon.app.uc;

import android.webkit.WebView;

/**
 * Stand-in for the web engine's remote debugging switch (a scanned "compass://" code): this build
 * has the system WebView, whose remote debugging is turned on.
 */
public final class UcRemoteDebugUtil {

    private UcRemoteDebugUtil() {
    }

    public static void enable(String content) {
        WebView.setWebContentsDebuggingEnabled(true);
    }
}

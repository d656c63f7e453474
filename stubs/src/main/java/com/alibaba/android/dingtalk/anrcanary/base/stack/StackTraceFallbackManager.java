// Stand-in for the ANR canary SDK's stack-trace capability check: annotated thread stacks (with locks) are
// available when the runtime has VMStack.getAnnotatedThreadStackTrace.
package com.alibaba.android.dingtalk.anrcanary.base.stack;

public final class StackTraceFallbackManager {
    private static Boolean sSupported;

    private StackTraceFallbackManager() {
    }

    public static synchronized boolean isSystemSupportAnnotatedThreadStackTrace() {
        if (sSupported == null) {
            try {
                Class.forName("dalvik.system.VMStack").getDeclaredMethod("getAnnotatedThreadStackTrace", Thread.class);
                sSupported = true;
            } catch (Throwable t) {
                sSupported = false;
            }
        }
        return sSupported;
    }
}

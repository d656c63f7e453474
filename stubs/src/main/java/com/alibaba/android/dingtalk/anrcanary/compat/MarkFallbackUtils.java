// Stand-in for the ANR canary SDK's fallback marker: holds the callback told when a stack read falls back.
package com.alibaba.android.dingtalk.anrcanary.compat;

public final class MarkFallbackUtils {
    public interface Callback {
        void onFallback(String reason);
    }

    private static volatile Callback sCallback;

    private MarkFallbackUtils() {
    }

    public static void setCallback(Callback callback) {
        sCallback = callback;
    }
}

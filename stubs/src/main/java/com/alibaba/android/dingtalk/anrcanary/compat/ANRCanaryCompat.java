// Stand-in for the ANR canary SDK's compatibility layer: its fix for aborts while reading stacks is native
// code this build does not have, so the fix is skipped (neither success nor failure).
package com.alibaba.android.dingtalk.anrcanary.compat;

import android.content.Context;

public final class ANRCanaryCompat {
    /** Told when reading a stack aborted. */
    public interface AbortOccurCallback {
        void onAbortOccur(String message);
    }

    /** Loads the fix's native library. */
    public interface LibLoader {
        void loadLibrary(String name);
    }

    private ANRCanaryCompat() {
    }

    public static FixGetStacktraceAbortResult fixGetStacktraceAbort(Context context, AbortOccurCallback callback,
                                                                    LibLoader libLoader) {
        return new FixGetStacktraceAbortResult(FixGetStacktraceAbortResult.Type.SKIP);
    }
}

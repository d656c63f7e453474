/*
 * Sends SSR page log messages to Logger5 at debug, error, info or warning level, and drops them
 * unless the runtime context reports a debug build.
 */
package android.alibaba.support.hybird.ssrpage.base.util;

import com.alibaba.android.sourcingbase.SourcingBase;

import unnamed.Logger5;

public class SSRPageLogUtil {

    private static final String TAG = "SSRPageLog";

    public static void d(String s, String s1) {
        if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
            // The tag is the fixed prefix, a dot, then the caller's tag, so a caller tag of
            // SSRPageUtil is logged as SSRPageLog.SSRPageUtil.
            Logger5.debug(TAG + "." + s, s1);
        }
    }

    public static void e(String s, String s1) {
        if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
            Logger5.error(TAG + "." + s, s1);
        }
    }

    public static void i(String s, String s1) {
        if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
            Logger5.info(TAG + "." + s, s1);
        }
    }

    public static void w(String s, String s1) {
        if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
            Logger5.warn(TAG + "." + s, s1);
        }
    }
}

// Stand-in for the ANR canary SDK's switches for its compatibility fixes: the configured switches and whether
// a force dump is needed.
package com.alibaba.android.dingtalk.anrcanary.compat;

import java.util.Collections;
import java.util.Map;

public final class CompatGrayUtils {
    private static volatile Map<String, Boolean> sConfigSwitch = Collections.emptyMap();
    private static volatile boolean sNeedForceDump;

    private CompatGrayUtils() {
    }

    public static void setConfigSwitch(Map<String, Boolean> configSwitch) {
        sConfigSwitch = configSwitch == null ? Collections.<String, Boolean>emptyMap() : configSwitch;
    }

    public static void setNeedForceDump(boolean needForceDump) {
        sNeedForceDump = needForceDump;
    }
}

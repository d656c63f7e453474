// Stand-in for the ANR canary SDK's context: the application context and the configured limits
// (trace files kept 7 days; an intensive task needs 3 stacks and stays under weight 0.5).
package com.alibaba.android.dingtalk.anrcanary;

import android.content.Context;

import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;

public final class ANRCanaryContext {
    private static int sTraceExpireDay = 7;
    private static int sIntensiveTaskMinStackCount = 3;
    private static float sIntensiveTaskStackMaxWeight = 0.5f;

    private ANRCanaryContext() {
    }

    public static Context getApplicationContext() {
        return ACUtils.getApplicationContext();
    }

    public static int getTraceExpireDay() {
        return sTraceExpireDay;
    }

    public static int getIntensiveTaskMinStackCount() {
        return sIntensiveTaskMinStackCount;
    }

    public static float getIntensiveTaskStackMaxWeight() {
        return sIntensiveTaskStackMaxWeight;
    }
}

// Stand-in for the ANR canary SDK's self-check counter: successes and failures per kind (an NA outcome is
// not counted).
package com.alibaba.android.dingtalk.anrcanary.base.viability;

import java.util.EnumMap;
import java.util.Map;

/**
 * Each kind's counts live in a two-slot array, successes at 0 and failures at 1; errorCode is
 * ignored.
 */
public final class ViabilityManager {
    private static final ViabilityManager INSTANCE = new ViabilityManager();
    private final Map<ViabilityType, int[]> counts = new EnumMap<>(ViabilityType.class);

    private ViabilityManager() {
    }

    public static ViabilityManager getInstance() {
        return INSTANCE;
    }

    public synchronized void notifyViabilitySuccessEvent(ViabilityType type) {
        count(type)[0]++;
    }

    public synchronized void notifyViabilityFailEvent(ViabilityType type) {
        count(type)[1]++;
    }

    public synchronized void notifyViabilityEvent(ViabilityType type, ViabilityResult result, int errorCode) {
        if (result == ViabilityResult.SUCCESS) {
            count(type)[0]++;
        } else if (result == ViabilityResult.FAIL) {
            count(type)[1]++;
        }
    }

    private int[] count(ViabilityType type) {
        int[] c = counts.get(type);
        if (c == null) {
            c = new int[2];
            counts.put(type, c);
        }
        return c;
    }
}

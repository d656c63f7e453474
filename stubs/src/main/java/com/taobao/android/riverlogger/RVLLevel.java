// Stand-in for RiverLogger's log levels (com.taobao.android.riverlogger.RVLLevel), each with the
// number the log channel uses.
package com.taobao.android.riverlogger;

public enum RVLLevel {
    Error(1), Warn(2), Info(3), Debug(4), Verbose(5);

    public final int value;

    RVLLevel(int value) {
        this.value = value;
    }

    /** The level with that number; the fallback for any other number. */
    public static RVLLevel valueOf(int value, RVLLevel fallback) {
        for (RVLLevel level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        return fallback;
    }
}

package com.alibaba.android.intl.hybrid.hybridreallog;

/**
 * Levels of the real-time log, with the numeric value the log channel uses.
 */
public enum HybridRealTimeLogLevel {
    Error(1), Warn(2), Info(3), Debug(4), Verbose(5);

    public final int value;

    HybridRealTimeLogLevel(int value) {
        this.value = value;
    }
}

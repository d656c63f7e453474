/*
 * Keeps two process-wide counters in one eagerly created instance. Commit picks a counter by the
 * outcome flag alone and does not read the track info.
 */
package com.alibaba.intl.android.picture.track;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts finished image loads by outcome for the process.
 */
public class DefaultImageStatMonitor {

    private static final DefaultImageStatMonitor sInstance = new DefaultImageStatMonitor();

    /**
     * The counters are atomic, so commits that run at the same time are each counted once.
     */
    private final AtomicInteger successCount = new AtomicInteger();
    private final AtomicInteger failureCount = new AtomicInteger();

    public static DefaultImageStatMonitor getInstance() {
        return sInstance;
    }

    public void commit(TrackInfo trackInfo, boolean success) {
        (success ? successCount : failureCount).incrementAndGet();
    }

    public int getSuccessCount() {
        return successCount.get();
    }

    public int getFailureCount() {
        return failureCount.get();
    }
}

package com.alibaba.intl.android.tc.util;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Timings of each attribution (by its name: UGA_TC, FACEBOOK_TC, FIREBASE_TC) on the uptime
 * clock: when the traffic center started, when the attribution started, when its report request
 * was sent and when its answer came. A timing whose marks are missing is 0.
 */
public class TcAttributionRecord {

    private static final TcAttributionRecord sInstance = new TcAttributionRecord();

    private volatile long mInitTime;
    private final Map<String, Long> mStartTimes = new ConcurrentHashMap<>();
    private final Map<String, Long> mMtopWorkTimes = new ConcurrentHashMap<>();
    private final Map<String, Long> mEndTimes = new ConcurrentHashMap<>();

    public static TcAttributionRecord getInstance() {
        return sInstance;
    }

    public void recordAttributeInitTime() {
        mInitTime = SystemClock.uptimeMillis();
    }

    public void recordAttributeStartTime(String attribution) {
        mStartTimes.put(attribution, SystemClock.uptimeMillis());
    }

    public void recordMtopWorkTime(String attribution) {
        mMtopWorkTimes.put(attribution, SystemClock.uptimeMillis());
    }

    public void recordAttributeEndTime(String attribution) {
        mEndTimes.put(attribution, SystemClock.uptimeMillis());
    }

    private static long span(Long from, Long to) {
        return from == null || to == null || from == 0 ? 0 : to - from;
    }

    private Long init() {
        return mInitTime == 0 ? null : mInitTime;
    }

    /** From the traffic center's start to the attribution's start. */
    public long getAttributeInitTime(String attribution) {
        return span(init(), mStartTimes.get(attribution));
    }

    /** From the attribution's start to its report request. */
    public long getRequestWorkWaitTime(String attribution) {
        return span(mStartTimes.get(attribution), mMtopWorkTimes.get(attribution));
    }

    /** From the traffic center's start to the report request. */
    public long getMtopWorkWaitTime(String attribution) {
        return span(init(), mMtopWorkTimes.get(attribution));
    }

    /** From the report request to its answer. */
    public long getMtopWorkCostTime(String attribution) {
        return span(mMtopWorkTimes.get(attribution), mEndTimes.get(attribution));
    }

    /** From the attribution's start to its answer. */
    public long getAttributeCostTime(String attribution) {
        return span(mStartTimes.get(attribution), mEndTimes.get(attribution));
    }

    /**
     * Drops the marks once an attribution has done its work.
     */
    public void release() {
        mStartTimes.clear();
        mMtopWorkTimes.clear();
        mEndTimes.clear();
    }
}

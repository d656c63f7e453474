/*
 * Records, for the one message send in progress, the first moment each phase of sending was
 * reached and reports each phase as its distance from the send start. Every setter and reset share
 * one lock on the single instance, so phases reported from different threads land in one
 * consistent record. A setter keeps the time already stored and only fills a phase that is still
 * 0, so a phase reported twice keeps its first time. reset must run before the next send, or that
 * send's phases keep the previous send's times and are measured against the old start.
 */
package com.alibaba.im.common.model.im;

import android.alibaba.track.base.model.TrackMap;
import android.os.SystemClock;

/**
 * Process-wide record of when each phase of sending one message happened (the engine reports the
 * phases through its log). A time of 0 means the phase is unset; each phase keeps its first time
 * until reset. getSendStatistics turns the record into the cost of each phase from the send
 * start, in milliseconds.
 */
public class SendStatistics {

    /**
     * The one record shared by the whole process; every caller goes through getInstance.
     */
    private static final SendStatistics INSTANCE = new SendStatistics();

    /**
     * Start of the send and the base of every cost; while it is 0, getSendStatistics returns an
     * empty map.
     */
    private long mStartMsgSendTime;
    private long mStartSendTime;
    private long mPreProcessSendMsgTime;
    private long mPrepareSaveToLocalTime;
    private long mInsertMsgTime;
    private long mOnAddedMessagesTime;
    private long mProcessLastMsgAddTime;
    private long mUpdateMsgWithLocalIdTime;
    private long mNativeNotifySendSuccessTime;
    private long mNotifySendSuccessTime;
    private long mEndMsgSendTime;

    public static SendStatistics getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the stored time unchanged when it is set, otherwise now on the monotonic clock since
     * boot, so a change to the wall clock cannot distort a cost.
     */
    private static long firstTime(long current) {
        return current != 0 ? current : SystemClock.elapsedRealtime();
    }

    public synchronized void setStartMsgSendTime() { mStartMsgSendTime = firstTime(mStartMsgSendTime); }

    public synchronized void setStartSendTime() { mStartSendTime = firstTime(mStartSendTime); }

    public synchronized void setPreProcessSendMsgTime() { mPreProcessSendMsgTime = firstTime(mPreProcessSendMsgTime); }

    public synchronized void setPrepareSaveToLocalTime() { mPrepareSaveToLocalTime = firstTime(mPrepareSaveToLocalTime); }

    public synchronized void setInsertMsgTime() { mInsertMsgTime = firstTime(mInsertMsgTime); }

    public synchronized void setOnAddedMessagesTime() { mOnAddedMessagesTime = firstTime(mOnAddedMessagesTime); }

    public synchronized void setProcessLastMsgAddTime() { mProcessLastMsgAddTime = firstTime(mProcessLastMsgAddTime); }

    public synchronized void setUpdateMsgWithLocalIdTime() { mUpdateMsgWithLocalIdTime = firstTime(mUpdateMsgWithLocalIdTime); }

    public synchronized void setNativeNotifySendSuccessTime() { mNativeNotifySendSuccessTime = firstTime(mNativeNotifySendSuccessTime); }

    public synchronized void setNotifySendSuccessTime() { mNotifySendSuccessTime = firstTime(mNotifySendSuccessTime); }

    public synchronized void setEndMsgSendTime() { mEndMsgSendTime = firstTime(mEndMsgSendTime); }

    public synchronized void reset() {
        mStartMsgSendTime = mStartSendTime = mPreProcessSendMsgTime = mPrepareSaveToLocalTime = 0;
        mInsertMsgTime = mOnAddedMessagesTime = mProcessLastMsgAddTime = mUpdateMsgWithLocalIdTime = 0;
        mNativeNotifySendSuccessTime = mNotifySendSuccessTime = mEndMsgSendTime = 0;
    }

    /** Cost of each recorded phase since the send start; phases not recorded are left out. */
    public synchronized TrackMap getSendStatistics() {
        TrackMap map = new TrackMap();
        // A phase stored before the start gives a negative cost, because each cost is the plain
        // difference from this base.
        long base = mStartMsgSendTime;
        if (base == 0) {
            return map;
        }
        // For example, a start at 1000 and an insert at 1250 give insertMsgCost "250"; an insert
        // still at 0 leaves that key out.
        add(map, "startSendCost", mStartSendTime, base);
        add(map, "preProcessCost", mPreProcessSendMsgTime, base);
        add(map, "prepareSaveCost", mPrepareSaveToLocalTime, base);
        add(map, "insertMsgCost", mInsertMsgTime, base);
        add(map, "onAddedCost", mOnAddedMessagesTime, base);
        add(map, "lastMsgAddCost", mProcessLastMsgAddTime, base);
        add(map, "updateLocalIdCost", mUpdateMsgWithLocalIdTime, base);
        add(map, "nativeNotifySuccessCost", mNativeNotifySendSuccessTime, base);
        add(map, "notifySuccessCost", mNotifySendSuccessTime, base);
        add(map, "endSendCost", mEndMsgSendTime, base);
        return map;
    }

    private static void add(TrackMap map, String key, long time, long base) {
        if (time != 0) {
            // The cost is stored as text, as its decimal string.
            map.addMap(key, String.valueOf(time - base));
        }
    }
}

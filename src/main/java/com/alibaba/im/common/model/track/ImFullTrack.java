package com.alibaba.im.common.model.track;

import android.alibaba.track.base.model.IImFullTrack;
import android.alibaba.track.base.model.TrackMap;
import android.os.SystemClock;

/**
 * One traced step of an IM business flow (e.g. loading a chat's messages): the flow's id, the
 * step's name and when the step was first asked for; each report tells the stage, the time since
 * then and the outcome.
 */
public class ImFullTrack implements IImFullTrack {

    private final String mBusinessType;
    private final String mBusinessId;
    private final String mTraceId;
    private final long mStartTime = SystemClock.elapsedRealtime();
    private int mMsgCount = -1;

    public ImFullTrack(String businessType, String businessId, String traceId) {
        mBusinessType = businessType;
        mBusinessId = businessId;
        mTraceId = traceId;
    }

    @Override
    public String getBusinessId() {
        return mBusinessId;
    }

    @Override
    public String getTraceId() {
        return mTraceId;
    }

    /** The number of messages the step handled, reported with it. */
    public void setMsgCount(int msgCount) {
        mMsgCount = msgCount;
    }

    public TrackMap normalTrackMap(String stage) {
        TrackMap trackMap = new TrackMap()
                .addMap("businessType", mBusinessType)
                .addMap("businessId", mBusinessId)
                .addMap("traceId", mTraceId)
                .addMap("stage", stage)
                .addMap("cost", SystemClock.elapsedRealtime() - mStartTime);
        if (mMsgCount >= 0) {
            trackMap.addMap("msgCount", mMsgCount);
        }
        return trackMap;
    }

    @Override
    public TrackMap successTrackMap(String stage) {
        return normalTrackMap(stage).addMap("success", "true");
    }

    @Override
    public TrackMap errorTrackMap(String stage, int errorCode, String errorInfo) {
        return normalTrackMap(stage).addMap("success", "false")
                .addMap("errorCode", errorCode)
                .addMap("errorInfo", errorInfo);
    }

    /** The step's ids and age for a log line. */
    public String tLogTrackInfo() {
        return "businessId=" + mBusinessId + ",traceId=" + mTraceId + ",cost="
                + (SystemClock.elapsedRealtime() - mStartTime);
    }
}

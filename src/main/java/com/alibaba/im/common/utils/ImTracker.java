/*
 * Static helpers that report IM monitoring events through ImUtils.monitorUT: online durations,
 * business errors, pre-send media details, and full-trace success or error. Online reporting
 * depends on the public static fields holding SystemClock.elapsedRealtime timestamps, where zero
 * means not started. trackIMOnline compares the foreground flag with the last reported one.
 * trackIMOnlineLogout zeroes the timestamps after reporting. Both read a disconnect counter that
 * getDisconnectCount lowers on each read.
 */
package com.alibaba.im.common.utils;

import android.alibaba.track.base.model.IImFullTrack;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.os.SystemClock;

import com.alibaba.android.sourcingbase.utils.AppStartMonitor;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.openatm.model.ImChannelTrackModel;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.openim.factory.PaasMessageUtils;
import com.alibaba.openatm.openim.model.PaasImMessage;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.ConcurrentModificationException;
import java.util.Map;

public class ImTracker {
    private static final String TAG = "ImTracker";
    /**
     * Start timestamp of the current connection; the connected duration is now minus this value.
     */
    public static long mConnectedDuring = 0;
    /**
     * Start timestamp of the whole online period; a report needs its span to be at least the
     * connected span.
     */
    public static long mTotalDuring = 0;
    public static int mDisconnectCount = 0;
    /**
     * Foreground flag of the last handled online event; null before the first one.
     */
    public static Boolean mPreForeground;

    /**
     * Produces text like "trackFrom=<toString>,businessId=..,traceId=..", with the ids only when a
     * full track exists, and an empty string for null.
     */
    public static String findTLogFullTraceInfo(TrackFrom trackFrom) {
        if (trackFrom != null) {
            String traceInfo = "trackFrom=" + trackFrom;
            IImFullTrack imFullTrack = trackFrom.getImFullTrack();
            if (imFullTrack != null) {
                traceInfo += ",businessId=" + imFullTrack.getBusinessId() + ",traceId=" + imFullTrack.getTraceId();
            }
            return traceInfo;
        }
        return "";
    }

    /**
     * Returns the count floored at 0 and lowers the stored value by one per call. Example: 2
     * returns 2 and stores 1; -1 returns 0 and stores -2.
     */
    public static int getDisconnectCount() {
        int count = mDisconnectCount;
        mDisconnectCount = count - 1;
        return count < 0 ? 0 : count;
    }

    public static void trackIMOnline(boolean foreground) {
        if (ImLog.debug()) {
            ImLog.eLogin(TAG, "onForeground=" + foreground);
        }
        // Nothing is reported until both timestamps are set.
        if (mConnectedDuring == 0 || mTotalDuring == 0) {
            return;
        }
        if (null != mPreForeground) {
            // A second foreground event in a row is skipped; repeated background events are still
            // handled.
            if (mPreForeground.booleanValue() == foreground && foreground) {
                // 前台连续两次上线不做监控
                return;
            }
        }
        // Recorded before the duration check, so an event dropped by that check still updates it.
        mPreForeground = foreground;
        long now = SystemClock.elapsedRealtime();
        long connectedDuring = now - mConnectedDuring;
        long totalDuring = now - mTotalDuring;

        // Example: connection started at 5000, total at 2000, now 9000, giving connectedDuring
        // 4000 and totalDuring 7000, which is reported.
        if (connectedDuring > 0 && totalDuring >= connectedDuring) {
            TrackMap trackMap = new TrackMap("imChannel", "dt");
            ImUtils.monitorUT("openIMOnline", trackMap.addMap("foreground", foreground)
                                                    .addMap("launchIcon", AppStartMonitor.getInstance().isLaunchByIcon())
                                                    .addMap("connectedDuring", connectedDuring)
                                                    .addMap("totalDuring", totalDuring)
                                                    .addMap("disconnectCount", getDisconnectCount()));
            if (ImLog.debug()) {
                ImLog.eLogin(TAG, "openIMOnline. trackMap=" + trackMap);
            }
        }
    }

    // 用户主动登出
    public static void trackIMOnlineLogout() {
        if (mConnectedDuring == 0 || mTotalDuring == 0) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long connectedDuring = now - mConnectedDuring;
        long totalDuring = now - mTotalDuring;

        if (connectedDuring > 0 && totalDuring >= connectedDuring) {
            // Zeroed only when a report is sent, so later online calls return early until the
            // timestamps are set again.
            mTotalDuring = mConnectedDuring = 0;
            TrackMap trackMap = new TrackMap("imChannel", "dt");
            ImUtils.monitorUT("openIMOnline", trackMap.addMap("foreground", ImUtils.foreground())
                                                    .addMap("launchIcon", AppStartMonitor.getInstance().isLaunchByIcon())
                                                    .addMap("connectedDuring", connectedDuring)
                                                    .addMap("totalDuring", totalDuring)
                                                    .addMap("disconnectCount", getDisconnectCount()));
            if (ImLog.debug()) {
                ImLog.eLogin(TAG, "openIMOnline. trackMap=" + trackMap);
            }
        }
    }

    public static void trackImBizError(ImChannelTrackModel imChannelTrackModel) {
        if (imChannelTrackModel == null) {
            return;
        }

        try {
            // The args are merged first; when a full track exists, its error map is added using
            // code -1 and the args' errorInfo cast to String.
            TrackMap trackMap = new TrackMap("triggerEvent", imChannelTrackModel.getTriggerEvent())
                    .addMapAll(imChannelTrackModel.getArgs());

            TrackFrom trackFrom = imChannelTrackModel.getTrackFrom();
            if (trackFrom != null) {
                IImFullTrack fullTrack = trackFrom.getImFullTrack();
                if (fullTrack != null) {
                    trackMap.addMapAll(fullTrack.errorTrackMap(imChannelTrackModel.getTriggerEvent(), -1, (String) imChannelTrackModel.getArgs().get("errorInfo")));
                }
            }

            ImUtils.monitorUT("imBizErrorMonitor", trackMap
                    .addMap("foreground", ImUtils.foreground())
                    .addMap(imChannelTrackModel.getTrackFrom()));
        } catch (Exception e) {
            // Any exception is swallowed in release builds and rethrown in debug builds.
            if (ImLog.debug()) {
                throw e;
            }
        }
    }

    /**
     * paasImMessage and imTarget are dereferenced without checks, so both must be non-null;
     * imMsgInfo may be null.
     */
    public static void trackSendAssetsBefore(ImMsgInfo imMsgInfo, PaasImMessage paasImMessage,ImTarget imTarget, long duration,boolean isVideo){
        TrackMap trackMap = new TrackMap("msgId", paasImMessage.getId())
                .addMap("newTenant", true)
                .addMap("sendTimeBefore", String.valueOf(duration))
                .addMap("targetAliId", imTarget.getTargetAliId())
                .addMap("cId", imTarget.getCId())
                .addMap("selfAliId",imTarget.getSelfAliId());
        if (imMsgInfo != null) {
            trackMap.addMap("fromPage",imMsgInfo.getFromPage())
                    .addMap("bizType",imMsgInfo.getBizType())
                    .addMap("trackType",imMsgInfo.getSubBizType())
                    .addMap(imMsgInfo.getTrackFrom());
            // The local extra map is used directly, so it must be non-null whenever imMsgInfo is
            // given.
            Map<String, String> localExModel = imMsgInfo.getLocalExtra();
            if (localExModel.get("sendFrom") != null) {
                trackMap.addMap("sendFrom",localExModel.get("sendFrom"));
            }
        }
        // Video sends add four AB flags as "1" or "0" and, when original data is available, media
        // sizes via String.valueOf, so missing keys appear as "null".
        if (isVideo){
            trackMap.addMap("computeTargetNew",ImAbUtils.getVideoCompressComputeTargetNewAb()?"1":"0");
            trackMap.addMap("compressModeAsync",ImAbUtils.getVideoCompressModeAsyncAb()?"1":"0");
            trackMap.addMap("compressModeAsyncParallel",ImAbUtils.getVideoCompressModeAsyncParallelAb()?"1":"0");
            trackMap.addMap("compressVideoSequential",ImAbUtils.compressVideoSequential()?"1":"0");

            if (paasImMessage.getMessage() != null) {
                Map<String, Object> originalData = PaasMessageUtils.getOriginalData(paasImMessage.getMessage());
                if (originalData != null) {
                    trackMap.addMap("duration",String.valueOf(originalData.get("duration")))
                            .addMap("originalSize",String.valueOf(originalData.get("originalSize")))
                            .addMap("size",String.valueOf(originalData.get("size")))
                            .addMap("width",String.valueOf(originalData.get("width")))
                            .addMap("height",String.valueOf(originalData.get("height")))
                            .addMap("originalWidth",String.valueOf(originalData.get("originalWidth")))
                            .addMap("originalHeight",String.valueOf(originalData.get("originalHeight")))
                            .addMap("compressConsume",String.valueOf(originalData.get("compressConsume")));
                }
            }
        }

        ImUtils.monitorUT("SendAssetsBeforeV815", trackMap);
    }

    /**
     * Starts from the TrackFrom's fields, then merges the extras and the full-track error map. A
     * ConcurrentModificationException during either merge is ignored, so those entries may be
     * partly or wholly missing while the report still goes out.
     */
    public static void trackUTFullTraceError(String controlName, String triggerEvent, TrackFrom trackFrom, int errorCode, String errorInfo, TrackMap extraMap) {
        TrackMap trackMap = new TrackMap(trackFrom);
        try {
            trackMap.addMapAll(extraMap);
        } catch (ConcurrentModificationException e) {
            // 忽略该异常，避免影响正常业务逻辑。
        }

        if (trackFrom != null) {
            IImFullTrack fullTrack = trackFrom.getImFullTrack();
            if (fullTrack != null) {
                try {
                    trackMap.addMapAll(fullTrack.errorTrackMap(triggerEvent, errorCode, errorInfo));
                } catch (ConcurrentModificationException e) {
                    // 忽略该异常，避免影响正常业务逻辑。
                }
            }
        }

        ImUtils.monitorUT(controlName, trackMap);
    }

    /**
     * Same shape as trackUTFullTraceError, except the full track contributes its success map for
     * triggerEvent.
     */
    public static void trackUTFullTraceSuccess(String controlName, String triggerEvent, TrackFrom trackFrom, TrackMap extraMap) {
        TrackMap trackMap = new TrackMap(trackFrom);
        try {
            trackMap.addMapAll(extraMap);
        } catch (ConcurrentModificationException e) {
            // 忽略该异常，避免影响正常业务逻辑。
        }

        if (trackFrom != null) {
            IImFullTrack fullTrack = trackFrom.getImFullTrack();
            if (fullTrack != null) {
                try {
                    trackMap.addMapAll(fullTrack.successTrackMap(triggerEvent));
                } catch (ConcurrentModificationException e) {
                    // 忽略该异常，避免影响正常业务逻辑。
                }
            }
        }

        ImUtils.monitorUT(controlName, trackMap);
    }
}

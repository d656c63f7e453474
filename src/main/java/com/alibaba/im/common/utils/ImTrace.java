/*
 * Builds ImMsgInfo and TrackFrom objects carrying the send-message full trace from
 * ChattingPerformanceTrack, and reuses any trace already attached rather than replacing it.
 */
package com.alibaba.im.common.utils;

import android.alibaba.track.base.model.TrackFrom;

import androidx.annotation.NonNull;

import com.alibaba.hermes.im.util.ChattingPerformanceTrack;
import com.alibaba.im.common.message.ImMsgInfo;

/**
 * 对trackfrom的创建做进一步的收敛
 */
public class ImTrace {

    /**
     * A null info gets a new ImMsgInfo. An info without a TrackFrom is updated in place, which
     * changes the caller's object. Otherwise the info is returned untouched.
     */
    @NonNull
    public static ImMsgInfo createFullMsgInfo(ImMsgInfo info, @NonNull String sourceId) {
        ImMsgInfo result;
        if (info == null) {
            result = new ImMsgInfo(createFullTrackFrom(sourceId));
        } else {
            if (null == info.getTrackFrom()) {
                info.setTrackFrom(createFullTrackFrom(sourceId));
                result = info;
            } else {
                //复用
                result = info;
            }
        }
        return result;
    }

    @NonNull
    public static TrackFrom createFullTrackFrom(@NonNull String sourceId) {
        TrackFrom trackFrom = new TrackFrom(sourceId);
        trackFrom.setImFullTrack(ChattingPerformanceTrack.getInstance().getSendMsgTrack());
        return trackFrom;
    }

    @NonNull
    public static ImMsgInfo createFullMsgInfo(@NonNull TrackFrom trackFrom) {
        // A null trackFrom is passed straight to the ImMsgInfo constructor, and an existing full
        // track is kept.
        if (null != trackFrom && null == trackFrom.getImFullTrack()) {
            trackFrom.setImFullTrack(ChattingPerformanceTrack.getInstance().getSendMsgTrack());
        }

        return new ImMsgInfo(trackFrom);
    }
}

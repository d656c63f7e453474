package com.alibaba.openatm.model;

import android.alibaba.track.base.model.TrackFrom;

import java.util.HashMap;
import java.util.Map;

/**
 * One IM business error to report: the event that failed, its error text (kept as the
 * "errorInfo" arg) and where the action came from.
 */
public class ImChannelTrackModel {
    private final String triggerEvent;
    private final Map<String, String> args = new HashMap<>();
    private final TrackFrom trackFrom;

    public ImChannelTrackModel(String triggerEvent, String errorInfo, TrackFrom trackFrom) {
        this.triggerEvent = triggerEvent;
        this.args.put("errorInfo", errorInfo);
        this.trackFrom = trackFrom;
    }

    public String getTriggerEvent() {
        return triggerEvent;
    }

    public Map<String, String> getArgs() {
        return args;
    }

    public TrackFrom getTrackFrom() {
        return trackFrom;
    }
}

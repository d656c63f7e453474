package android.alibaba.track.base;

import android.alibaba.track.base.model.TrackMap;

import java.util.Map;

/**
 * Monitor points: named technical events (failures, timings, states). Each one is sent as a
 * custom event through the business tracker; the names below are the ones callers use.
 */
public class MonitorTrackInterface {

    private static final MonitorTrackInterface INSTANCE = new MonitorTrackInterface();

    public static MonitorTrackInterface getInstance() {
        return INSTANCE;
    }

    public void sendCustomEvent(String eventName, TrackMap params) {
        BusinessTrackInterface.getInstance().trackCustomEvent(eventName, params);
    }

    public void trackEvent(String eventName, TrackMap params) {
        sendCustomEvent(eventName, params);
    }

    public void sendEvent(String eventName, TrackMap params) {
        sendCustomEvent(eventName, params);
    }

    public void trackMonitorEvent(String eventName, TrackMap params) {
        sendCustomEvent(eventName, params);
    }

    public void track(String eventName, TrackMap params) {
        sendCustomEvent(eventName, params);
    }

    public void reportMonitor(String eventName, TrackMap params) {
        sendCustomEvent(eventName, params);
    }

    public void trackTiming(String eventName, TrackMap params) {
        sendCustomEvent(eventName, params);
    }

    public void sendCustomEventWithSampling(String eventName, TrackMap params) {
        sendCustomEvent(eventName, params);
    }

    /**
     * Values that are not strings are sent as their text.
     */
    public void commit(String eventName, Map<String, ?> params) {
        TrackMap trackMap = new TrackMap();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                trackMap.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
        }
        sendCustomEvent(eventName, trackMap);
    }
}

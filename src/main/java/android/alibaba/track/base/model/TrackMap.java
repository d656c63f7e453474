package android.alibaba.track.base.model;

import java.util.HashMap;
import java.util.Map;

/**
 * String parameters of one tracking event. The add methods return the map itself so callers can
 * chain them.
 */
public class TrackMap extends HashMap<String, String> {

    public TrackMap() {
        super();
    }

    public TrackMap(Map<String, String> map) {
        super();
        addMapAll(map);
    }

    public TrackMap(String key, String value) {
        super();
        addMap(key, value);
    }

    public TrackMap(TrackFrom trackFrom) {
        super();
        addMap(trackFrom);
    }

    public TrackMap addMap(String key, String value) {
        if (key != null) {
            put(key, value);
        }
        return this;
    }

    public TrackMap addMap(String key, long value) {
        return addMap(key, String.valueOf(value));
    }

    public TrackMap addMap(String key, int value) {
        return addMap(key, String.valueOf(value));
    }

    public TrackMap addMap(String key, boolean value) {
        return addMap(key, String.valueOf(value));
    }

    /**
     * Adds where a flow started and the nodes it passed, when the flow carries them.
     */
    public TrackMap addMap(TrackFrom trackFrom) {
        if (trackFrom != null) {
            if (trackFrom.from() != null) {
                put("trackFrom", trackFrom.from());
            }
            if (trackFrom.getStart() != null) {
                put("trackStart", trackFrom.getStart());
            }
            if (!trackFrom.getNodes().isEmpty()) {
                put("trackNodes", trackFrom.getNodes().toString());
            }
        }
        return this;
    }

    public TrackMap addMapAll(Map<String, String> map) {
        if (map != null) {
            putAll(map);
        }
        return this;
    }
}

/*
 * Sends one monitoring record per bypass step. Each public method puts that step's own fields into
 * a fresh TrackMap and passes it to send, which tags it with the step name and the page, merges
 * any extra map and reports it. An instance holds only the page, so one instance can serve every
 * step of a chat.
 */
package com.alibaba.hermes.im.presenter;

import android.alibaba.track.base.model.TrackMap;

import com.alibaba.openatm.util.ImUtils;

/**
 * Monitors each step of the chat bypass (judge, fetch, cache, end) under one event name, with the
 * page the chat was opened from.
 */
public class TmByPassTrackUtils {

    private static final String EVENT = "ChatTmByPass";
    /**
     * Fixed at construction; every record from this instance carries it as fromPage.
     */
    private final String mFromPage;

    public TmByPassTrackUtils(String fromPage) {
        mFromPage = fromPage;
    }

    public void judgeResult(boolean enable, String reason, TrackMap trackMap) {
        send("judgeResult", new TrackMap("enable", String.valueOf(enable)).addMap("reason", reason), trackMap);
    }

    /**
     * enable is derived from type: type 0 or below gives enable "false", and type 3 gives enable
     * "true" with type "3".
     */
    public void judgeResult(int type, TrackMap trackMap) {
        send("judgeResult", new TrackMap("enable", String.valueOf(type > 0)).addMap("type", String.valueOf(type)), trackMap);
    }

    public void fetchSuccess(String newAliId, boolean fromCache, TrackMap trackMap) {
        send("fetchSuccess", new TrackMap("newAliId", newAliId).addMap("fromCache", String.valueOf(fromCache)), trackMap);
    }

    public void fetchFail(String reason, TrackMap trackMap) {
        send("fetchFail", new TrackMap("reason", reason), trackMap);
    }

    public void fetchFromPreRequest(String aliId) {
        send("fetchFromPreRequest", new TrackMap("newAliId", aliId), null);
    }

    public void cacheResult(String aliId, TrackMap trackMap) {
        send("cacheResult", new TrackMap("newAliId", aliId), trackMap);
    }

    public void end(String aliId, TrackMap trackMap) {
        send("end", new TrackMap("aliId", aliId), trackMap);
    }

    /**
     * A null extra adds nothing; fetchFromPreRequest always passes null.
     */
    private void send(String step, TrackMap map, TrackMap extra) {
        map.addMap("step", step).addMap("fromPage", mFromPage);
        if (extra != null) {
            map.addMapAll(extra);
        }
        ImUtils.monitorUT(EVENT, map);
    }
}

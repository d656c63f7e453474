package com.alibaba.openatm.model;

import android.alibaba.track.base.model.TrackFrom;
import android.os.SystemClock;
import android.text.TextUtils;

/**
 * One IM sign-in attempt of an account on a channel ("dt"): where it was started from, when it
 * began and when the first data came in (elapsed-realtime clock), and whether its timing was
 * already reported.
 */
public class ImLoginInfo {
    private final String aliId;
    private final String imChannel;
    private TrackFrom trackFrom = new TrackFrom("unknown");
    private long timeBegin = SystemClock.elapsedRealtime();
    private long timeFirstRec;
    private boolean tracked;
    private String errorMsg;

    public ImLoginInfo(String aliId, String imChannel) {
        this.aliId = aliId;
        this.imChannel = imChannel;
    }

    public String getAliId() {
        return aliId;
    }

    public String getImChannel() {
        return imChannel;
    }

    public void setFrom(TrackFrom trackFrom) {
        if (trackFrom != null) {
            this.trackFrom = trackFrom;
        }
    }

    public TrackFrom getTrackFrom() {
        return trackFrom;
    }

    /** The scene the sign-in was started from. */
    public String getFrom() {
        return trackFrom.from();
    }

    /** The page the sign-in was started from, else its scene. */
    public String getLoginFrom() {
        String page = trackFrom.getFromPage();
        return TextUtils.isEmpty(page) ? getFrom() : page;
    }

    public long getTimeBegin() {
        return timeBegin;
    }

    public void setTimeBegin(long timeBegin) {
        this.timeBegin = timeBegin;
    }

    public long getTimeFirstRec() {
        return timeFirstRec;
    }

    public void setTimeFirstRec(long timeFirstRec) {
        this.timeFirstRec = timeFirstRec;
    }

    public boolean isTracked() {
        return tracked;
    }

    public void tracked() {
        tracked = true;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /** Whether the device sends HTTP through a proxy (VPN apps usually set one). */
    public boolean hasProxy() {
        return !TextUtils.isEmpty(System.getProperty("http.proxyHost"))
                || !TextUtils.isEmpty(System.getProperty("https.proxyHost"));
    }
}

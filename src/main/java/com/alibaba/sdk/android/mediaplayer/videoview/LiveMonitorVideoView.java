// Stand-in for the media SDK's live-player base with quality monitoring (here in src/main/java: it is
// a DoveVideoView). It records the stream addresses, the live kinds tried and the error codes met,
// and hands one map per monitor event to logUtMonitorInfo.
package com.alibaba.sdk.android.mediaplayer.videoview;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.sdk.android.mediaplayer.model.DoveLiveType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class LiveMonitorVideoView extends DoveVideoView implements MonitorListener {

    /** Names this view in logs and monitor events. */
    protected final String identityId = UUID.randomUUID().toString().substring(0, 8);
    private final List<String> liveTypeList = new ArrayList<>();
    private final List<String> errorCodeList = new ArrayList<>();
    private String rawRtcUrl;
    private String rawFlvUrl;
    private long initTime;

    public LiveMonitorVideoView(@NonNull Context context) {
        super(context);
    }

    /** The live container chooses and feeds its player in init; a resource set later changes nothing. */
    @Override
    public void setVideoResource(com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo doveVideoInfo) {
    }

    public void setRawPlayInfo(String rtcUrl, String flvUrl) {
        rawRtcUrl = rtcUrl;
        rawFlvUrl = flvUrl;
    }

    public void addLiveTypeList(DoveLiveType liveType) {
        liveTypeList.add(String.valueOf(liveType));
    }

    public void addErrorCodeList(String code, String extra) {
        errorCodeList.add(code + ":" + extra);
    }

    /** What the monitor has recorded so far. */
    public HashMap<String, String> getExtraInfo() {
        HashMap<String, String> map = new HashMap<>();
        map.put("identityId", identityId);
        map.put("liveTypeList", TextUtils.join(",", liveTypeList));
        map.put("errorCodeList", TextUtils.join(",", errorCodeList));
        if (rawRtcUrl != null) map.put("rtcUrl", rawRtcUrl);
        if (rawFlvUrl != null) map.put("flvUrl", rawFlvUrl);
        return map;
    }

    /** Reports one monitor event; the base writes nothing. */
    public void logUtMonitorInfo(HashMap<String, String> map) {
    }

    private void report(String event) {
        HashMap<String, String> map = getExtraInfo();
        map.put("event", event);
        if (initTime > 0) {
            map.put("sinceInit", String.valueOf(System.currentTimeMillis() - initTime));
        }
        logUtMonitorInfo(map);
    }

    @Override
    public void monitorInit() {
        initTime = System.currentTimeMillis();
        report("init");
    }

    @Override
    public void monitorStart() {
        report("start");
    }

    @Override
    public void monitorPause() {
        report("pause");
    }

    @Override
    public void monitorRenderFirstFrame() {
        report("firstFrame");
    }

    @Override
    public void monitorError(String errorCode, String errorExtra) {
        addErrorCodeList(errorCode, errorExtra);
        report("error");
    }

    @Override
    public void monitorCompletion() {
        report("completion");
    }

    @Override
    public void monitorLoopCompletion() {
        report("loopCompletion");
    }

    @Override
    public void monitorRelease() {
        report("release");
    }

    @Override
    public void monitorStop() {
        report("stop");
    }

    @Override
    public void monitorLoadingChanged(boolean isLoading) {
        report(isLoading ? "loadingStart" : "loadingEnd");
    }

    public void monitorDegrade() {
        report("degrade");
    }
}

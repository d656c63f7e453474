/*
 * A live video view for the RTC engine player. It gives itself a fixed view id and supplies a
 * core-state listener that stores the latest remote audio, remote video and overall RTC stats.
 * Each remote video stats callback compares the newest freeze totals with those saved at the
 * previous video callback, counting an abnormality when both grew. getExtraInfo reports those
 * counts with the stats, uids and stream URL. Data errors and engine-null errors are forwarded as
 * video errors with fixed codes.
 */
package com.alibaba.sdk.android.mediaplayer.videoview;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.galnetra.android.app.R;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoViewInitParams;
import com.alibaba.sdk.android.mediaplayer.utils.AliyunConfigUtil;
import com.alibaba.sdk.android.mediaplayer.utils.DoveLogUtil;
import com.alibaba.sdk.android.mediaplayer.utils.VideoTrackUtil;
import com.alibaba.sdk.android.mediaplayer.videoview.live_core.OnCoreStateListener;
import com.alibaba.sdk.android.mediaplayer.videoview.live_core.aliyun.AliyunCoreVideoView;
import com.alivc.rtc.AliRtcEngine;

import java.util.HashMap;

public class AliyunLiveVideoView extends BaseLiveVideoView {

    private static final String TAG = AliyunLiveVideoView.class.getSimpleName();

    public AliyunLiveVideoView(@NonNull Context context) {
        super(context);
        setId(R.id.aliyun_live_video_view);
    }

    @Override
    public void init(@NonNull DoveVideoViewInitParams initParams) {
        logD("init");
        super.init(initParams);
    }

    @Override
    public OnCoreStateListener getCoreStateListener() {
        // A new listener object is returned on every call.
        return new AliyunCoreState();
    }


    public class AliyunCoreState extends InnerBasicCoreState {

        @Override
        public void onCoreRelease() {
            // The uids are captured before the base release runs, so getExtraInfo can still report
            // them after the core is gone.
            getCoreInfo();
            super.onCoreRelease();
        }


        public void onRemoteAudioStats(AliRtcEngine.AliRtcRemoteAudioStats audioStats) {
            // Audio stats are only stored; the comparison waits for the next video stats callback.
            currentRemoteAudioStats = audioStats;
        }

        public void onRemoteVideoStats(AliRtcEngine.AliRtcRemoteVideoStats videoStats) {
            currentRemoteVideoStats = videoStats;
            // The comparison runs before the snapshots move forward, so it sees the previous video
            // callback's values as the last ones.
            calculateAbnormal();
            lastRemoteAudioStats = currentRemoteAudioStats;
            lastRemoteVideoStats = currentRemoteVideoStats;
        }

        public void onRtcStats(AliRtcEngine.AliRtcStats stats) {
            rtcStats = stats;
        }
    }

    private AliRtcEngine.AliRtcRemoteAudioStats lastRemoteAudioStats;
    private AliRtcEngine.AliRtcRemoteVideoStats lastRemoteVideoStats;

    private AliRtcEngine.AliRtcRemoteAudioStats currentRemoteAudioStats;
    private AliRtcEngine.AliRtcRemoteVideoStats currentRemoteVideoStats;

    private AliRtcEngine.AliRtcStats rtcStats;


    private String remoteUid, engineModeUserId;

    /**
     * Number of video stats callbacks where both audio and video freeze totals rose since the
     * previous one.
     */
    private int abnormalCount = 0;

    /**
     * Sum of the smaller of the two freeze-time increases for each abnormal callback.
     */
    private int abnormalTotalTime = 0;

    // 音视频卡顿时长同时增长时，记一次异常
    private void calculateAbnormal() {
        int lastAudioFrozenTime = lastRemoteAudioStats == null ? 0 : lastRemoteAudioStats.audioTotalFrozenTime;
        int lastVideoFrozenTime = lastRemoteVideoStats == null ? 0 : lastRemoteVideoStats.videoTotalFrozenTime;
        int currentAudioFrozenTime = currentRemoteAudioStats == null ? 0 : currentRemoteAudioStats.audioTotalFrozenTime;
        int currentVideoFrozenTime = currentRemoteVideoStats == null ? 0 : currentRemoteVideoStats.videoTotalFrozenTime;
        if (currentAudioFrozenTime > lastAudioFrozenTime && currentVideoFrozenTime > lastVideoFrozenTime) {
            abnormalCount++;
            abnormalTotalTime += Math.min(currentAudioFrozenTime - lastAudioFrozenTime, currentVideoFrozenTime - lastVideoFrozenTime);
        }
    }

    private void getCoreInfo() {
        // With any other core view type, the uids keep their earlier values, which are null if
        // never set.
        if (coreVideoView instanceof AliyunCoreVideoView) {
            remoteUid = String.valueOf(((AliyunCoreVideoView) coreVideoView).getRemoteUid());
            engineModeUserId = String.valueOf(((AliyunCoreVideoView) coreVideoView).getModeUserId());
        }
    }

    @Override
    public HashMap<String, String> getExtraInfo() {
        // Refreshed each time, so the uids match the current core view while one is attached.
        getCoreInfo();
        HashMap<String, String> statMap = new HashMap<>();
        statMap.put("remote_uid", remoteUid);
        statMap.put("engine_mode_user_id", engineModeUserId);
        // The media URL is added only when both video info and live info are present.
        if (mInitParams.mDoveVideoInfo != null) {
            if (mInitParams.mDoveVideoInfo.liveInfo != null) {
                statMap.put("media_url", mInitParams.mDoveVideoInfo.liveInfo.rtcUrl);
            }
        }
        statMap.put("abnormal_count", String.valueOf(abnormalCount));
        statMap.put("abnormal_total_time", String.valueOf(abnormalTotalTime));
        // 1 if the core has been released, else 0.
        statMap.put("is_core_released", isCoreReleased ? "1" : "0");
        statMap.put("is_aliyun_player", "1"); // 阿里云的
        if (currentRemoteAudioStats != null) {
            statMap.put("anchor_remote_audio_stats_2", VideoTrackUtil.parseObjectToUtString(currentRemoteAudioStats));
        }
        if (currentRemoteVideoStats != null) {
            statMap.put("anchor_remote_video_stats_2", VideoTrackUtil.parseObjectToUtString(currentRemoteVideoStats));
        }
        if (rtcStats != null) {
            statMap.put("rtc_stats_2", VideoTrackUtil.parseObjectToUtString(rtcStats));
        }
        return statMap;
    }


    @Override
    public void onDataError(int errorCode) {
        super.onDataError(errorCode);
        // The engine's error code is passed as the detail, next to a fixed top-level code that
        // separates data errors from engine-null errors.
        doTriggerVideoError(String.valueOf(3000001), String.valueOf(errorCode));
    }

    @Override
    public void onEngineNullError(int errorCode) {
        super.onEngineNullError(errorCode);
        doTriggerVideoError(String.valueOf(3000002), String.valueOf(errorCode));
    }

    private void logD(String log) {
        // The tag carries the view's identityId, so logs from several views can be told apart.
        DoveLogUtil.logD(TAG + "@" + identityId, log);
    }

    @Override
    public boolean isDataLegal() {
        // The data is usable only when live info exists and has a non-empty RTC URL.
        return liveInfo != null && !TextUtils.isEmpty(liveInfo.rtcUrl);
    }

    @Override
    public boolean isSdkInstalled() {
        return AliyunConfigUtil.isAliyunSdkInstalled();
    }


}

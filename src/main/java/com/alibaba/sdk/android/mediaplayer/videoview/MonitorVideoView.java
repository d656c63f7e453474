/*
 * Collects playback-quality metrics for a video view and reports them through the TBS event API.
 * The MonitorListener callbacks update shared fields. Start and first-frame times are recorded
 * once, completions and loop completions both raise a loop counter, and each loading on/off pair
 * adds to a stall count and a total stall time. Pause, error, stop and release each send a pause
 * track through VideoTrackUtil, which is skipped for live scenarios; error, stop and release also
 * try to send one play-experience event. Subclasses supply player values by overriding the default
 * getters, and they turn the experience event on through canReportPlayExperience.
 */
package com.alibaba.sdk.android.mediaplayer.videoview;

import android.content.Context;

import androidx.annotation.NonNull;

import com.alibaba.sdk.android.mediaplayer.model.EncodeType;
import com.alibaba.sdk.android.mediaplayer.model.VideoScenarioType;
import com.alibaba.sdk.android.mediaplayer.utils.DoveLogUtil;
import com.alibaba.sdk.android.mediaplayer.utils.VideoTrackUtil;
import com.taobao.statistic.TBS;

import java.util.HashMap;
import java.util.Map;

public abstract class MonitorVideoView extends DoveVideoView implements MonitorListener {

    private static final String TAG = MonitorVideoView.class.getSimpleName();


    /**
     * 是否上报过埋点
     */
    private boolean hasReported = false;
    /**
     * 错误码
     */
    private String errorCode = "0";
    /**
     * 错误额外信息
     */
    private String errorExtra = "";
    /**
     * 第一次进入开始播放时间
     */
    private long firstStartTime = 0;
    /**
     * 外部开始播放时间,如果没有,取firstStartTime
     */
    private long outStartTime = 0;

    /**
     * 第一次渲染的时间
     */
    private long firstFrameTime = 0;
    /**
     * 循环次数
     */
    private int loopCount = 0;

    /**
     * 异常次数
     */
    private int abnormalCount = 0;

    /**
     * 异常总时间
     */
    private long abnormalTotalTime = 0L;

    /**
     * 上一个异常时间
     */
    private long lastAbnormalTime = 0L;

    public MonitorVideoView(@NonNull Context context) {
        super(context);
    }

    @Override
    public void monitorInit() {
        DoveLogUtil.logD(TAG, "monitorInit");

    }

    @Override
    public void monitorStart() {
        DoveLogUtil.logD(TAG, "monitorStart");
        // Only the first start is kept, so resuming after a pause does not move the baseline that
        // the first-frame delay is measured from.
        if (firstStartTime == 0) {
            firstStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void monitorPause() {
        DoveLogUtil.logD(TAG, "monitorPause");
        trackVideoPause();
    }

    @Override
    public void monitorRenderFirstFrame() {
        DoveLogUtil.logD(TAG, "monitorRenderFirstFrame");
        // Later first-frame callbacks, such as one after a restart, are ignored, which keeps the
        // measured delay tied to the first render.
        if (firstFrameTime == 0) {
            firstFrameTime = System.currentTimeMillis();
        }
    }

    @Override
    public void monitorError(String errorCode, String errorExtra) {
        DoveLogUtil.logD(TAG, "monitorError errorCode=" + errorCode + " errorExtra=" + errorExtra);
        // The error is stored before trackPlayExperience runs so the event carries it; the values
        // stay for any later event until another error replaces them.
        this.errorCode = errorCode;
        this.errorExtra = errorExtra;
        trackVideoPause();
        trackPlayExperience();

    }

    @Override
    public void monitorCompletion() {
        DoveLogUtil.logD(TAG, "monitorCompletion");
        // Both a normal completion and each loop completion raise the same counter, so loop_count
        // is the total of the two.
        loopCount++;
    }

    @Override
    public void monitorLoopCompletion() {
        DoveLogUtil.logD(TAG, "monitorLoopCompletion");
        loopCount++;
    }

    @Override
    public void monitorRelease() {
        DoveLogUtil.logD(TAG, "monitorRelease");
        trackVideoPause();
        trackPlayExperience();
    }

    @Override
    public void monitorStop() {
        DoveLogUtil.logD(TAG, "monitorStop");
        trackVideoPause();
        trackPlayExperience();
    }

    @Override
    public void monitorLoadingChanged(boolean isLoading) {
        DoveLogUtil.logD(TAG, "monitorLoadingChanged isLoading=" + isLoading);
        if (isLoading) {
            abnormalCount++;
            // Marks the start of a stall; two "loading" callbacks in a row just restart the mark
            // while the count still rises twice.
            lastAbnormalTime = System.currentTimeMillis();
        } else {
            long nowTime = System.currentTimeMillis();
            //计算异常
            long abnormalTime = nowTime - lastAbnormalTime;
            // An end with no recorded start (lastAbnormalTime 0) or a non-positive gap adds
            // nothing; a start at 10000 and an end at 10750 add 750 ms.
            if (lastAbnormalTime > 0 && abnormalTime > 0) {
                abnormalTotalTime = abnormalTotalTime + (abnormalTime);
            }
            // Reset so that a second "not loading" with no new start between them cannot count the
            // same stall twice.
            lastAbnormalTime = 0;
        }
    }

    @Override
    public void setOutStartTime(long outStartTime) {
        // Zero and negative values are ignored, and only the first positive value is kept.
        if (outStartTime > 0) {
            if (this.outStartTime <= 0) {
                this.outStartTime = outStartTime;
            }

        }
    }

    private void trackVideoPause() {
        if (mInitParams.mVideoScenarioType == VideoScenarioType.LIVE) {
            // 直播不上报
            return;
        }
        // These come from the overridable getters, which default to 0 ms, 0 ms and speed 1.0
        // unless a subclass replaces them.
        long playTime = getTotalPlayTime();
        long duration = getDuration();
        float avgPlaySpeed = getAvgPlaySpeed();
        String mediaUrl = getMediaUrl();
        // finalTime is play time scaled by speed: 10000 ms at speed 1.5 logs 15000.0.
        DoveLogUtil.logD(TAG, "trackVideoPause duration=" + duration +
                " avgPlaySpeed=" + avgPlaySpeed +
                " totalPlayTime=" + playTime +
                " finalTime=" + (playTime * avgPlaySpeed));
        VideoTrackUtil.trackVideoPause(mInitParams, mInitParams.mDoveVideoInfo, duration, playTime, avgPlaySpeed, mediaUrl);
    }

    /**
     * 是否可以上报播放体验
     */
    public boolean canReportPlayExperience() {
        // With this default no experience event is ever sent; a subclass must return true to
        // enable it.
        return false;
    }

    /**
     * 是否命中缓存
     */
    public boolean isHitCache() {
        return false;
    }

    /**
     * 获取播放器内核类型
     */
    public String getPlayType() {
        return "";
    }

    public float getAvgPlaySpeed() {
        return 1.0f;
    }

    public long getTotalPlayTime() {
        return 0L;
    }

    public long getDuration() {
        return 0L;
    }

    public String getEncodeType() {
        return EncodeType.Unknown.name();
    }

    public String getMediaUrl() {
        return "";
    }

    public Map<String, String> getExtraInfo() {
        return new HashMap<>();
    }

    private void trackPlayExperience() {
        //是否需要上报,子类判断
        if (canReportPlayExperience()) {
            if (!hasReported) {
                hasReported = true;
            } else {
                //已上报过不再上报
                return;
            }
        } else {
            return;
        }
        // Reached at most once per instance, because of the hasReported check above.
        Map<String, String> videoPlayExperienceMap = new HashMap<>();
        //新的监控
        videoPlayExperienceMap.put("is_new_monitor", "1");
        // PLAY_BACK maps to "2" and every other scenario maps to "0".
        videoPlayExperienceMap.put("play_scenario", mInitParams.mVideoScenarioType == VideoScenarioType.PLAY_BACK ? "2" : "0");
        //播放器内核
        videoPlayExperienceMap.put("player_type", getPlayType());
        videoPlayExperienceMap.put("business_type", "icbu_video");
        videoPlayExperienceMap.put("sub_business_type", mInitParams.mFrom);
        videoPlayExperienceMap.put("feed_id", getVideoId());
        videoPlayExperienceMap.put("media_url", getMediaUrl());
        videoPlayExperienceMap.put("video_width", String.valueOf(getVideoWidth()));
        videoPlayExperienceMap.put("video_height", String.valueOf(getVideoHeight()));
        //时长,单位秒
        videoPlayExperienceMap.put("video_duration", String.valueOf(getDuration() / 1000));
        videoPlayExperienceMap.put("error_code", errorCode);
        videoPlayExperienceMap.put("error_extra", errorExtra);
        videoPlayExperienceMap.put("abnormal_count", String.valueOf(abnormalCount));
        //异常总时长
        videoPlayExperienceMap.put("abnormal_total_time", String.valueOf(abnormalTotalTime));
        videoPlayExperienceMap.put("play_time", String.valueOf(getTotalPlayTime()));
        videoPlayExperienceMap.put("encode_type", getEncodeType());
        //是否命中缓存
        videoPlayExperienceMap.put("hit_cache", isHitCache() ? "1" : "0");
        /**
         * 生命周期正常时间
         */
        videoPlayExperienceMap.put("first_play", String.valueOf(firstStartTime));
        //外部传递的开始时间
        videoPlayExperienceMap.put("out_start_time", String.valueOf(outStartTime));
        /**
         * 第一帧时间
         */
        videoPlayExperienceMap.put("first_frame_time", String.valueOf(firstFrameTime));

        /**
         * 获取一个开始时间
         */
        long startTime = outStartTime > 0 ? outStartTime : firstStartTime;
        //秒开第一帧时间
        long vfc = 0;
        // Uses the external start time when one was set; a start at 1000 and a first frame at 1800
        // give 800, while a missing time on either side leaves 0.
        if (firstFrameTime > 0 && startTime > 0) {
            //当差值<=0时为防止与默认值混淆，直接赋值为1
            vfc = (firstFrameTime - startTime) <= 0 ? 1 : (firstFrameTime - startTime);
        }

        videoPlayExperienceMap.put("user_first_frame_time", String.valueOf(vfc));

        // The same delay is sent under both keys.
        videoPlayExperienceMap.put("first_frame_rendering_time", String.valueOf(vfc));

        videoPlayExperienceMap.put("loop_count", String.valueOf(loopCount));

        Map<String, String> extraInfo = getExtraInfo();
        if (null != extraInfo && !extraInfo.isEmpty()) {
            // Added after the standard keys, so subclass extras with the same name, such as
            // media_url, replace the values set above.
            videoPlayExperienceMap.putAll(extraInfo);
        }
        // Each entry is flattened to "key=value"; HashMap iteration order is unspecified, so the
        // order of the parameters varies.
        String[] params = videoPlayExperienceMap.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).toArray(String[]::new);

        TBS.Ext.commitEvent("Page_Video", 19997, "Page_Video_Button-PlayExperience", "", "", params);
    }

}

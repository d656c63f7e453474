/*
 * Preloads a live stream in the background: it reads the room link's query parameters, decides
 * from the stream type whether warm-up is allowed, and attaches a muted DoveVideoView that does
 * not start on its own to the given container, sized one pixel square. All the work happens in the
 * constructor, and onDestroy stops and releases the view it built, if there is one. The static
 * isLiveRoomExist flag, a remote config switch or missing input each make the constructor return
 * without building anything.
 */
package com.alibaba.sdk.android.mediaplayer.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.orange.OrangePlatform;
import com.alibaba.sdk.android.mediaplayer.model.DoveLiveType;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.model.VideoAspectRatio;
import com.alibaba.sdk.android.mediaplayer.model.VideoScenarioType;
import com.alibaba.sdk.android.mediaplayer.model.VideoTrackParams;
import com.alibaba.sdk.android.mediaplayer.videoview.DoveVideoView;

import java.util.HashMap;
import java.util.Map;

public class LiveWarmUpHelper {

    private DoveVideoView doveVideoView;

    /**
     * Shared by all instances: while it is true, every constructor returns at once without warming
     * up.
     */
    public static boolean isLiveRoomExist;

    /**
     * Defaults isRTCEnable to true, so tb_rtc and aliyun_rtc streams are warmed up as well as
     * agora.
     */
    public LiveWarmUpHelper(ViewGroup videoContainer, String liveUrl) {
        this(videoContainer, liveUrl, true);
    }


    public LiveWarmUpHelper(ViewGroup videoContainer, String liveUrl, boolean isRTCEnable) {
        try {
            if (isLiveRoomExist) {
                return;
            }
            // Only a value of exactly "0" for live_warmup_helper turns warm-up off; a missing
            // config map or any other value lets it go ahead.
            Map<String, String> configMap = OrangePlatform.getConfigs("asc_live_performance");
            if (configMap != null && TextUtils.equals(configMap.get("live_warmup_helper"), "0")) {
                return;
            }

            if (null == videoContainer || TextUtils.isEmpty(liveUrl)) {
                return;
            }

            Uri uri = Uri.parse(liveUrl);
            String topic = uri.getQueryParameter("topic");
            String referrer = uri.getQueryParameter("referrer");
            String videoRtcUrl = uri.getQueryParameter("video_rtc");
            String videoFlvUrl = uri.getQueryParameter("video_flv");

            DoveLiveType type = LiveUrlConvertUtils.parseLiveInfo(videoRtcUrl, videoFlvUrl).liveType;

            if (canWarmup(type, isRTCEnable)) {
                // The topic is checked only after the type qualifies, so an unsupported type
                // returns here whether or not a topic is present.
                if (TextUtils.isEmpty(topic)) {
                    return;
                }
                DoveVideoInfo doveVideoInfo = new DoveVideoInfo();
                LiveUrlConvertUtils.putLiveInfo(doveVideoInfo, videoRtcUrl, videoFlvUrl);
                VideoTrackParams trackParams = new VideoTrackParams("flutter_video_live_LiveBusinessEventWidgetStateroom", "content");

                HashMap<String,String> hashMap = new HashMap<>();
                //1 表示通过该组件的warmup接口预热
                hashMap.put("is_live_warmup_helper","1");
                hashMap.put("isLive", "1");
                hashMap.put("topic", topic);
                hashMap.put("referrer", referrer);
                hashMap.put("is_enter_player", "1");
                hashMap.put("room_status", "-999");
                hashMap.put("room_index", "0");
                hashMap.put("sub_scene", VideoTrackUtil.getPageName(videoContainer.getContext()));
                trackParams.setExtraParams(hashMap);

                // Auto start is off and the warm-up flag is on, so the view is built to prepare
                // the stream rather than to play it, and muting keeps the hidden view silent.
                doveVideoView = new DoveVideoView.Builder(videoContainer.getContext(), trackParams)
                        .setVideoResource(doveVideoInfo)
                        .setVideoUrl(doveVideoInfo.doveVideoUrl)
                        .setVideoScenarioType(VideoScenarioType.LIVE)
                        .setAutoStart(false)
                        .setNeedWarmupLiveStream(true)
                        .setMute(true)
                        .setReusePlayer(MediaLibUtil.reuseLivePlayerEnable())
                        .setAspectRatio(VideoAspectRatio.CENTER_CROP)
                        .setShowDebugUI(SourcingBase.getInstance().getRuntimeContext().isDebug())
                        .build();

                // The 1x1 size attaches the view to the container while keeping it practically
                // invisible.
                videoContainer.addView(doveVideoView, new ViewGroup.LayoutParams(1, 1));
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * agora always qualifies, while tb_rtc and aliyun_rtc qualify only when RTC is enabled. Any
     * other type, including null, fails every comparison and returns false.
     */
    private boolean canWarmup(DoveLiveType type, boolean isRtcEnable) {
        if (type == DoveLiveType.agora) {
            return true;
        } else if (type == DoveLiveType.tb_rtc || type == DoveLiveType.aliyun_rtc) {
            return isRtcEnable;
        }

        return false;
    }


    /**
     * Does nothing when the constructor returned early and built no view. It stops and releases
     * the view but does not remove it from its container.
     */
    public void onDestroy() {
        if (doveVideoView != null) {
            doveVideoView.stop();
            doveVideoView.release();
        }
    }


}

// Stand-in for the media SDK's live-address helper (here in src/main/java: it builds the app's
// DoveLiveInfo): tells the stream kind from the addresses, makes the player token of a stream and
// hands the addresses to the Taobao live player.
package com.alibaba.sdk.android.mediaplayer.utils;

import android.text.TextUtils;

import com.alibaba.sdk.android.mediaplayer.model.DoveLiveInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveLiveType;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.taobao.mediaplay.model.MediaLiveInfo;

import java.util.ArrayList;

public class LiveUrlConvertUtils {

    /** artc:// addresses are Aliyun RTC streams; other RTC schemes are of unknown family. */
    public static DoveLiveInfo parseLiveInfo(String rtcUrl, String flvUrl) {
        DoveLiveInfo info = new DoveLiveInfo();
        info.rtcUrl = rtcUrl;
        info.flvUrl = flvUrl;
        if (!TextUtils.isEmpty(rtcUrl)) {
            info.liveType = rtcUrl.startsWith("artc://") ? DoveLiveType.aliyun_rtc : DoveLiveType.unknown_rtc;
        } else if (!TextUtils.isEmpty(flvUrl)) {
            info.liveType = getFlvType(flvUrl);
        } else {
            info.liveType = DoveLiveType.unknown;
        }
        return info;
    }

    /** The live addresses a video's data carries (rtcUrl, flvUrl); null without data. */
    public static DoveLiveInfo convertLiveMapToMediaLiveInfo(com.alibaba.fastjson.JSONObject videoData) {
        if (videoData == null) {
            return null;
        }
        return parseLiveInfo(videoData.getString("rtcUrl"), videoData.getString("flvUrl"));
    }

    public static void putLiveInfo(DoveVideoInfo videoInfo, String rtcUrl, String flvUrl) {
        videoInfo.liveInfo = parseLiveInfo(rtcUrl, flvUrl);
    }

    /** HLS for .m3u8 addresses; any other non-empty address is a plain FLV stream. */
    public static DoveLiveType getFlvType(String flvUrl) {
        if (TextUtils.isEmpty(flvUrl)) {
            return DoveLiveType.unknown;
        }
        return flvUrl.contains(".m3u8") ? DoveLiveType.hls : DoveLiveType.unknown_flv;
    }

    /** One token per stream: the same addresses give the same token, so a player can be reused. */
    public static String genLivePlayerToken(DoveLiveInfo liveInfo) {
        if (liveInfo == null) {
            return null;
        }
        String key = (liveInfo.rtcUrl == null ? "" : liveInfo.rtcUrl) + "|" + (liveInfo.flvUrl == null ? "" : liveInfo.flvUrl);
        return "live_" + Integer.toHexString(key.hashCode());
    }

    public static MediaLiveInfo convertToTbLiveInfo(DoveLiveInfo liveInfo) {
        MediaLiveInfo mediaLiveInfo = new MediaLiveInfo();
        mediaLiveInfo.liveUrlList = new ArrayList<>();
        if (liveInfo != null) {
            if (!TextUtils.isEmpty(liveInfo.rtcUrl)) {
                mediaLiveInfo.liveUrlList.add(liveInfo.rtcUrl);
            }
            if (!TextUtils.isEmpty(liveInfo.flvUrl)) {
                mediaLiveInfo.liveUrlList.add(liveInfo.flvUrl);
            }
        }
        return mediaLiveInfo;
    }
}

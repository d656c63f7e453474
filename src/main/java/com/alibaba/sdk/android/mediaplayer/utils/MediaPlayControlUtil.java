/*
 * Extends a with methods that fill a shared MediaPlayControlContext and then call the inherited
 * callback form of pickVideoUrl, whose callback here only logs. The input can be live info, a JSON
 * string or a DoveVideoInfo, and each is stored on the context before the call. Static helpers
 * build a default context, turn video info into org.json objects, pull a click URL out of card
 * JSON, check whether a reusable live player exists, and match a resource to the context's cache
 * key. The constructor passes the same context object to the superclass that the instance methods
 * write to.
 */
package com.alibaba.sdk.android.mediaplayer.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoResource;
import com.alibaba.sdk.android.mediaplayer.videoview.live_core.LiveCoreManager;
import com.taobao.media.CommonUtil;
import com.taobao.mediaplay.MediaPlayControlContext;
import com.taobao.mediaplay.a;
import com.taobao.mediaplay.model.MediaConfig;
import com.taobao.mediaplay.model.MediaConfigInfo;
import com.taobao.mediaplay.model.MediaLiveInfo;

import java.util.ArrayList;
import java.util.List;

import unnamed.Logger5;

public class MediaPlayControlUtil extends a {

    private static final String TAG = MediaPlayControlUtil.class.getSimpleName() + ".AliSourcingMedia";


    /**
     * The same object that is passed to super, kept so this class can set its fields directly.
     */
    private final MediaPlayControlContext mMediaPlayContext;

    public MediaPlayControlUtil(MediaPlayControlContext mediaPlayControlContext) {
        super(mediaPlayControlContext);
        this.mMediaPlayContext = mediaPlayControlContext;
    }

    /**
     * The business ID, video source and config group are fixed. Only the page name, the mokerId
     * stored as the video ID and the live flag change from caller to caller.
     */
    public static MediaPlayControlContext getDefaultMediaPlayControlContext(Context context, String pageName, String mokerId, boolean isTBLive) {
        MediaPlayControlContext controlContext = new MediaPlayControlContext(context);
        controlContext.setBusinessId("DWVideo");
        controlContext.mVideoSource = "TBVideo";
        controlContext.mFrom = pageName;
        controlContext.mTBLive = isTBLive;
        controlContext.mVideoId = mokerId;
        controlContext.mConfigGroup = "DWInteractive";
        return controlContext;
    }

    /**
     * The context's live info is set even when liveInfo is null or has no URL list, and the
     * warning does not stop the pick.
     */
    public void pickLiveVideoUrl(MediaLiveInfo liveInfo) {
        if (null == liveInfo || null == liveInfo.liveUrlList) {
            Logger5.logW(TAG, "pickLiveVideoUrl info == null || info.liveUrlList == null");
        }
        mMediaPlayContext.mMediaLiveInfo = liveInfo;
        if (liveInfo != null) {
            try {
                // A non-empty mediaConfig string is parsed as a JSON array of MediaConfigInfo. A
                // parse failure is dropped, which leaves a fresh MediaConfig whose list is unset.
                if (!TextUtils.isEmpty(liveInfo.mediaConfig)) {
                    liveInfo.mMediaConfigData = new MediaConfig();
                    liveInfo.mMediaConfigData.mediaConfigInfoList = (ArrayList<MediaConfigInfo>) JSON.parseArray(liveInfo.mediaConfig, MediaConfigInfo.class);
                    Logger5.logW(TAG, "pickLiveVideoUrl pareseMediaConfigData");
                }
            } catch (Throwable throwable) {
            }
        }
        pickVideoUrl((success, message) -> Logger5.logS(TAG, "---pickLiveVideoUrl finish---"));
    }

    @Nullable
    public static String getLiveClickUrlForDxVideoView(JSONObject jsonData) {
        // Keys are checked in a fixed order: a top-level url wins, then liveRecommendCardsMap.url,
        // then videoInfo.appUrl. A later branch runs only when the earlier keys are absent. So a
        // liveRecommendCardsMap with no url returns null even if videoInfo has an appUrl.
        if (jsonData != null) {
            if (jsonData.containsKey("url")) {
                return jsonData.getString("url");
            } else if (jsonData.containsKey("liveRecommendCardsMap")) {
                JSONObject liveRecommendCardsMap = jsonData.getJSONObject("liveRecommendCardsMap");
                if (liveRecommendCardsMap != null && liveRecommendCardsMap.containsKey("url")) {
                    return liveRecommendCardsMap.getString("url");
                }
            }else if (jsonData.containsKey("videoInfo")) {
                JSONObject liveRecommendCardsMap = jsonData.getJSONObject("videoInfo");
                if (liveRecommendCardsMap != null && liveRecommendCardsMap.containsKey("appUrl")) {
                    return liveRecommendCardsMap.getString("appUrl");
                }
            }
        }
        return null;
    }

    public static org.json.JSONObject getMediaInfoParams(String videoInfoString) {
        if (videoInfoString == null) {
            return null;
        }
        try {
            return new org.json.JSONObject(videoInfoString);
        } catch (Exception e) {
            Logger5.logE(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Converts the object to a fastjson string and parses that into an org.json object. It returns
     * null for null input or when conversion fails.
     */
    public static org.json.JSONObject getMediaInfoParams(DoveVideoInfo doveVideoInfo) {
        if (doveVideoInfo == null) {
            return null;
        }
        try {
            return new org.json.JSONObject(JSON.toJSONString(doveVideoInfo));
        } catch (Exception e) {
            Logger5.logE(TAG, e.getMessage(), e);
        }
        return null;
    }

    public void pickVideoUrl(String videoInfoString) {
        if (videoInfoString == null) {
            Logger5.logW(TAG, "null == json");
            return;
        }
        mMediaPlayContext.mMediaInfoParams = getMediaInfoParams(videoInfoString);
        pickVideoUrl((success, message) -> Logger5.logS(TAG, "---pickVideoUrl finish---"));
    }

    public void pickVideoUrl(DoveVideoInfo doveVideoInfo) {
        // Null or empty resources return before the context is touched, so mMediaInfoParams keeps
        // its previous value.
        if (doveVideoInfo == null || null == doveVideoInfo.resources || doveVideoInfo.resources.isEmpty()) {
            Logger5.logW(TAG, "pickVideoUrl null == doveVideoInfo.resources || doveVideoInfo.resources.isEmpty()");
            return;
        }
        mMediaPlayContext.mMediaInfoParams = getMediaInfoParams(doveVideoInfo);
        pickVideoUrl((success, message) -> Logger5.logS(TAG, "---pickVideoUrl finish---"));
    }

    public static boolean hasLiveReusePlayer(String url) {
        // True if either the media-library cache or LiveCoreManager already holds a player for
        // this URL.
        return CommonUtil.containLiveMediaPlayer(url) || LiveCoreManager.getInstance().containCoreVideoView(url);
    }

    public static DoveVideoResource getDoveVideoResource(MediaPlayControlContext mediaPlayContext, DoveVideoInfo videoInfo) {
        if (mediaPlayContext == null || videoInfo == null) {
            return null;
        }
        List<DoveVideoResource> resources = videoInfo.resources;
        if (null == resources || resources.isEmpty()) {
            return null;
        }
        // Without a cache key no resource can match, so the search is skipped.
        String resourceKey = mediaPlayContext.getCacheKey();
        if (TextUtils.isEmpty(resourceKey)) {
            return null;
        }
        // Returns the first resource whose cacheKey equals the context key. For example, key "k2"
        // with resources k1, k2, k2 returns the first k2.
        for (DoveVideoResource resource : videoInfo.resources) {
            if (resourceKey.equals(resource.cacheKey)) {
                return resource;
            }
        }
        return null;
    }
}

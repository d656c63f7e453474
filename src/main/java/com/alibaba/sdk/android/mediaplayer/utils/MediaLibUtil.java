/*
 * Static helpers for the media player layer: they read video ids, sizes, durations, definitions
 * and tracking fields out of fastjson data, adjust window system UI and view fades, and set the
 * player up once through init. Video resource JSON is looked up in a process-wide map, then on
 * disk through DoveVideoResourcesCacheUtils, and only then over mtop, with one lock object per
 * video id so that concurrent callers share a single request. getVideoUrlInfo checks a remote MP4
 * with a HEAD request and up to two range reads, and the box walkers parseMoovAndDuration and
 * parseDurationFromMoov report whether a moov box was found and the movie duration. The shared
 * mutable state is the two concurrent maps, the definition priority list with its timestamp, and
 * the init flag.
 */
package com.alibaba.sdk.android.mediaplayer.utils;

import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.UTBaseContext;
import android.alibaba.track.base.model.TrackMap;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.orange.OrangePlatform;
import com.alibaba.sdk.android.mediaplayer.adapter.DoveMediaConfigAdapter;
import com.alibaba.sdk.android.mediaplayer.adapter.DoveMediaMeasureAdapter;
import com.alibaba.sdk.android.mediaplayer.adapter.DoveNetworkUtilsAdapter;
import com.alibaba.sdk.android.mediaplayer.adapter.DovePageNameMapAdapter;
import com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter.CoverImageUIControllerAdapter;
import com.alibaba.sdk.android.mediaplayer.model.DXRenderingData;
import com.alibaba.sdk.android.mediaplayer.model.DoveUrlInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoResource;
import com.alibaba.sdk.android.mediaplayer.model.VideoTrackParams;
import com.getkeepsafe.relinker.ReLinker;
import com.taobao.media.MediaAdapteManager;
import com.taobao.media.MediaSystemUtils;
import com.taobao.mediaplay.MediaPlayControlContext;
import com.taobao.orange.OrangeConfig;
import com.taobao.taobaoavsdk.cache.ApplicationUtils;
import com.taobao.taobaoavsdk.cache.PlayerEnvironment;
import com.taobao.taobaoavsdk.util.AndroidUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import tv.danmaku.ijk.media.player.TaobaoMediaPlayer;

import unnamed.HttpStrategyUtils;
import unnamed.Logger5;
import unnamed.VideoCacheKeyUtil;

public class MediaLibUtil {
    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = MediaLibUtil.class.getSimpleName() + ".AliSourcingMedia";
    /**
     * Maps a video id to the resource JSON from disk or from the mtop query. It is filled by
     * queryVideoResources, and no shown method removes entries.
     */
    private static final ConcurrentHashMap<String, String> mVideoResourcesMap = new ConcurrentHashMap<>();
    /**
     * Guarded by the synchronized init. It is set only after the background job is scheduled, so
     * later calls return at once.
     */
    private static boolean mMediaLibHasInit = false;
    /**
     * Maps a video id to the monitor that serialises its network fetch. Entries are added with
     * putIfAbsent and removed once a fetch finishes.
     */
    private static final ConcurrentHashMap<String, Object> mLocksMap = new ConcurrentHashMap<>();

    /**
     * Cached definition order returned by getVideoResourcePriority. It is read and rebuilt only
     * while holding the MediaLibUtil class lock.
     */
    private static final List<String> mVideoPriorityList = new ArrayList<>();
    /**
     * Time of the last rebuild of mVideoPriorityList, compared against a 60 second window.
     */
    private static long mLastGetVideoPriorityTime = 0L;
    /**
     * Three prefixes that completeContentUri normalises to the double-slash form.
     */
    private static final String SCHEME_CONTENT = "content://";
    private static final String SCHEME_CONTENT1 = "content:/";
    private static final String SCHEME_CONTENT_HOST = "content:";

    @NonNull
    public static String appendCacheIdToVideoUrl(@NonNull String videoUrl, String cacheId) {
        try {
            Uri videoUri = Uri.parse(videoUrl);
            String videoCacheIdStr = videoUri.getQueryParameter("videoCacheId");
            if (TextUtils.isEmpty(videoCacheIdStr)) {
                videoUrl
                    = videoUri.buildUpon().appendQueryParameter("videoCacheId", cacheId).build().toString();
            }
        } catch (Throwable throwable) {
            // do nothing
        }
        return videoUrl;
    }

    /**
     * Reports a page view for the feed in the node data by sending an mtop POST as a network job.
     * The caller is not blocked and never sees the result. Without a feeds id nothing is sent and
     * an error is logged.
     */
    public static void contentIncreasedPageViews(DXRenderingData dxRenderingData) {
        if (dxRenderingData == null || dxRenderingData.nodeFullData == null) {
            return;
        }
        String feedsId = getFeedsId(dxRenderingData.nodeFullData);
        String companyId = getCompanyId(dxRenderingData.nodeFullData);
        if (!TextUtils.isEmpty(feedsId)) {
            // The ids are captured before the job runs, so later changes to nodeFullData do not
            // affect the request.
            TaskFactory.forJob(() -> {
                MtopRequestWrapper mtopRequestWrapper =
                        MtopRequestWrapper.build("mtop.alibaba.saosis.feeds.contentIncreasedPageviews", "1.0", "POST");
                mtopRequestWrapper.addRequestParameters("feeds_id", feedsId);
                if (!TextUtils.isEmpty(companyId)) {
                    mtopRequestWrapper.addRequestParameters("company_id", companyId);
                }
                // Only the explicit feeds_id and optional company_id parameters go with this
                // request.
                mtopRequestWrapper.appendDefaultParams = false;
                MtopClient.syncRequest(mtopRequestWrapper);
                return null;
            }).executeOnNetwork();
        } else {
            DoveLogUtil.logE(TAG, "contentIncreasedPageViews feedsId is null, companyId="+companyId);
        }
    }

    /**
     * Three-way compare with an absolute tolerance of 0.0001, so 1.00005f and 1.0f compare as
     * equal. The float* helpers below build on this.
     */
    public static int compareFloat(float f1, float f2) {
        if (f1 - f2 > 0.0001f) {
            return 1;
        } else if (f2 - f1 > 0.0001f) {
            return -1;
        } else {
            return 0;
        }
    }

    public static String completeContentUri(String contentUri) {
        if (contentUri.startsWith(SCHEME_CONTENT)) {
            return contentUri;
        } else if (contentUri.startsWith(SCHEME_CONTENT1)) {
            return contentUri.replaceFirst(SCHEME_CONTENT1, SCHEME_CONTENT);
        }
        // Here the input starts with neither double nor single slash form. replaceFirst rewrites
        // the first "content:", and the prefixes have no regex metacharacters.
        return contentUri.replaceFirst(SCHEME_CONTENT_HOST,SCHEME_CONTENT);
    }

    /**
     * Accepts all three forms that completeContentUri handles, because it checks only the
     * "content:" prefix.
     */
    public static boolean isContentUri(String uri){
        if(TextUtils.isEmpty(uri)){
            return false;
        }
        return uri.startsWith(SCHEME_CONTENT_HOST);
    }

    // 判断view是否为containerView本身或位于其视图层级之内
    public static boolean isViewInContainerView(View containerView, View view) {
        if (containerView == null || view == null) {
            return false;
        }
        if (view == containerView) {
            return true;
        }
        // Walks up the parent chain and stops at the first parent that is not a View, such as the
        // window root, so views in other windows are never matched.
        while (view.getParent() != null && view.getParent() instanceof View) {
            view = (View) view.getParent();
            if (view == containerView) {
                return true;
            }
        }
        return false;
    }

    /**
     * The flag is on unless the DWInteractive config holds something other than the exact string
     * "true". With no config value the default "true" applies.
     */
    public static boolean autoPreloadEnable() {
        String globalConfig = OrangeConfig.getInstance().getConfig("DWInteractive", "autoPreloadEnable", "true");
        return "true".equals(globalConfig);
    }

    /**
     * Builds "playCode_millis", or just the millis when playCode is empty. Two calls in the same
     * millisecond with the same code give the same token.
     */
    public static String genTBPlayTokenId(String playCode) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(playCode)) {
            sb.append(playCode).append("_");
        }
        sb.append(System.currentTimeMillis());
        return sb.toString();
    }

    /**
     * Only an Activity has a window here. Any other Context, for example an application context,
     * gives null, and the system UI helpers then do nothing.
     */
    public static View getDecorView(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        Window window = ((Activity)context).getWindow();
        if (window == null) {
            return null;
        }
        return window.getDecorView();
    }

    /**
     * Combines hide-navigation, fullscreen and sticky immersive flags with stable layout flags and
     * applies them through setSystemUiVisibility. The null check on the decor view returns early
     * before the flags are built.
     */
    public static void hideBar(Context context) {
        final View decorView = MediaLibUtil.getDecorView(context);
        if (decorView == null) {
            return;
        }
        int systemUIVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        setSystemUiVisibility(context, systemUIVisibility);
    }

    public static void setSystemUiVisibility(Context context, int flags) {
        View decorView = MediaLibUtil.getDecorView(context);
        if (decorView == null) {
            return;
        }
        // 全屏要隐藏状态栏时，设置decorView就可以了
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Replaces all flags with only LAYOUT_STABLE and IMMERSIVE_STICKY. This drops the hide flags
     * set by hideBar, so the bars show again.
     */
    public static void showBar(Context context) {
        View decorView = MediaLibUtil.getDecorView(context);
        if (decorView == null) {
            return;
        }
        int systemUIVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(systemUIVisibility);
    }

    /**
     * Reads a query parameter from the data URI of the Activity's launch intent. It returns null
     * for a non-Activity context, an empty key, or an intent without data.
     */
    public static String getIntentParameter(Context context, String queryKey) {
        if (context instanceof Activity && !TextUtils.isEmpty(queryKey)) {
            Intent intent = ((Activity)context).getIntent();
            if (intent != null && intent.getData() != null) {
                Uri uri = intent.getData();
                return uri.getQueryParameter(queryKey);
            }
        }
        return null;
    }


    /**
     * When there is no decor view, it reports LAYOUT_STABLE as the current flags rather than 0.
     */
    public static int getSystemUiVisibility(Context context) {
        View decorView = MediaLibUtil.getDecorView(context);
        if (decorView == null) {
            return View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        return decorView.getSystemUiVisibility();
    }

    /**
     * Wraps a bare URL into a one-resource DoveVideoInfo. The info id and the resource cache key
     * both use the key from VideoCacheKeyUtil, and the same key is stamped onto the URL as
     * videoCacheId.
     */
    @NonNull
    public static DoveVideoInfo generationDoveVideoInfoByVideoUrl(@NonNull String videoUrl) {
        String videoId = VideoCacheKeyUtil.generateCacheKey(videoUrl);
        DoveVideoInfo doveVideoInfo = new DoveVideoInfo();
        doveVideoInfo.resources = new ArrayList<>();
        doveVideoInfo.id = videoId;
        DoveVideoResource doveVideoResource = new DoveVideoResource();
        doveVideoResource.cacheKey = videoId;
        doveVideoResource.video_url = appendCacheIdToVideoUrl(videoUrl, videoId);
        doveVideoResource.definition = getVideoDefinitionByVideoUrl(videoUrl);
        // URLs without a recognised _ud./_hd./_ld./_sd. marker get "hd" as their definition.
        if(TextUtils.isEmpty(doveVideoResource.definition)){
            //统一异常清晰度
            doveVideoResource.definition = "hd";
        }
        doveVideoInfo.resources.add(doveVideoResource);
        return doveVideoInfo;
    }

    public static String getVideoIdByVideoUrl(String videoUrl) {
        if (TextUtils.isEmpty(videoUrl)) {
            return null;
        }
        String videoId = null;
        try {
            Uri uri = Uri.parse(videoUrl);
            videoId = uri.getQueryParameter("id");
            if (TextUtils.isEmpty(videoId)) {
                videoId = uri.getQueryParameter("videoId");
            }
        } catch (Throwable throwable) {
            // getQueryParameter throws on opaque URIs. The error is logged and the digit search
            // still runs.
            DoveLogUtil.logE(TAG, "getVideoIdByVideoUrl getQueryParameter", throwable);
        }
        if (!TextUtils.isEmpty(videoId)) {
            return videoId;
        }
        try {
            Pattern pattern = Pattern.compile("\\d{12,}");
            Matcher matcher = pattern.matcher(videoUrl);
            if (matcher.find()) {
                videoId = matcher.group();
            }
        } catch (Throwable throwable) {
            DoveLogUtil.logE(TAG, "getVideoIdByVideoUrl Pattern", throwable);
        }
        return videoId;
    }

    /**
     * Resolution order: the nested videoInfo object, then the same lookup on videoData itself,
     * then its "id", then its "realVideoId". Any exception is logged and the id found so far is
     * returned.
     */
    public static String getVideoId(JSONObject videoData) {
        if (videoData == null) {
            return null;
        }
        String videoId = null;
        try {
            if (videoData.containsKey("videoInfo")) {
                videoId = getVideoIdByVideoInfo(videoData.getJSONObject("videoInfo"));
            }
            if (!TextUtils.isEmpty(videoId)) {
                return videoId;
            }
            videoId = getVideoIdByVideoInfo(videoData);
            if (!TextUtils.isEmpty(videoId)) {
                return videoId;
            }
            videoId = videoData.getString("id");
            if (TextUtils.isEmpty(videoId)) {
                videoId = videoData.getString("realVideoId");
            }
        } catch (Throwable throwable) {
            DoveLogUtil.logE(TAG, "getVideoId", throwable);
        }
        return videoId;
    }

    /**
     * Prefers "videoId". Only a null value, not an empty one, falls through to "id" or
     * "realVideoId" in the "resources" object.
     */
    private static String getVideoIdByVideoInfo(JSONObject videoInfo) {
        if (videoInfo == null) {
            return null;
        }
        String videoId = null;
        try {
            if (videoInfo.containsKey("videoId")) {
                videoId = videoInfo.getString("videoId");
            }
            if (videoId == null && videoInfo.containsKey("resources")) {
                JSONObject resources = videoInfo.getJSONObject("resources");
                videoId = resources.getString("id");
                if (TextUtils.isEmpty(videoId)) {
                    videoId = resources.getString("realVideoId");
                }
            }
        } catch (Throwable throwable) {
            DoveLogUtil.logE(TAG, "getVideoByVideoInfo", throwable);
        }
        return videoId;
    }

    public static String getVideoDefinitionByVideoUrl(String videoUrl) {
        // 根据地址中的 _ud. / _hd. / _ld. / _sd. 判断清晰度，含 _265_ 时追加 _265
        if (TextUtils.isEmpty(videoUrl)) {
            return null;
        }
        String definition = null;
        // Markers are checked in the order ud, hd, ld, sd, so a URL containing both "_ud." and
        // "_hd." is reported as "ud". For example, "a_265_b_hd.mp4" gives "hd_265".
        if (videoUrl.contains("_ud.")) {
            definition = "ud";
        } else if (videoUrl.contains("_hd.")) {
            definition = "hd";
        } else if (videoUrl.contains("_ld.")) {
            definition = "ld";
        } else if (videoUrl.contains("_sd.")) {
            definition = "sd";
        }
        if (TextUtils.isEmpty(definition)) {
            return null;
        }
        boolean isVideoEncode265=videoUrl.contains("_265_");
        return isVideoEncode265?definition + "_265":definition;
    }

    /**
     * Width divided by height from getDefaultVideoSize. For example, 1280 by 720 gives about
     * 1.778. It returns -1 when either side is unknown or not positive.
     */
    public static float getVideoRatio(JSONObject videoData) {
        if (videoData == null) {
            return -1;
        }
        Size size = getDefaultVideoSize(videoData);
        float ratio = -1;
        if (size.getWidth() > 0 && size.getHeight() > 0) {
            ratio = size.getWidth() * 1.0f / size.getHeight();
        }
        return ratio;
    }

    /**
     * Uses only the first resource's dimensions. It returns -1 when the list is empty or a side is
     * not positive.
     */
    public static float getVideoRatio(DoveVideoInfo doveVideoInfo) {
        if (doveVideoInfo == null
                || doveVideoInfo.resources == null || doveVideoInfo.resources.isEmpty()) {
            return -1;
        }
        DoveVideoResource doveVideoResource = doveVideoInfo.resources.get(0);
        if (doveVideoResource.width <= 0 || doveVideoResource.height <= 0) {
            return -1;
        }
        return doveVideoResource.width * 1.0f / doveVideoResource.height;
    }

    /**
     * Tries the top-level videoWidth and videoHeight first. When either is missing or not
     * positive, it falls back to the first entry of resources.resources. A failure while reading
     * the fallback is logged, and the values read so far are returned.
     */
    public static Size getDefaultVideoSize(JSONObject videoData) {
        if (videoData == null) {
            return new Size(-1, -1);
        }
        int width = -1;
        int height = -1;
        try {
            if (videoData.containsKey("videoWidth") && videoData.containsKey("videoHeight")) {
                width = videoData.getIntValue("videoWidth");
                height = videoData.getIntValue("videoHeight");
            }
            if (width <= 0 || height <= 0) {
                if (videoData.containsKey("resources")) {
                    JSONObject resources = videoData.getJSONObject("resources");
                    // Assumes "resources" holds an object with its own "resources" array. Any
                    // other shape throws and is caught below.
                    JSONObject videoInfo = resources.getJSONArray("resources").getJSONObject(0);
                    width = videoInfo.getIntValue("width");
                    height = videoInfo.getIntValue("height");
                }
            }
        } catch (Throwable throwable) {
            DoveLogUtil.logE(TAG, "getDefaultVideoSize", throwable);
        }
        return new Size(width, height);
    }

    /**
     * Returns the definition order to try, with the definition the player's picker chooses moved
     * to the front. The result is cached for 60 seconds. Callers get a copy of the cached
     * list.
     */
    public static List<String> getVideoResourcePriority() {
        // The time is taken before the lock, so the 60 second age check and the reported cost use
        // when the call began.
        long currentTime = System.currentTimeMillis();
        synchronized (MediaLibUtil.class) {

            // The list is rebuilt when it is empty or at least 60000 ms old. The timestamp is
            // updated first, so even a failed pick keeps the default order until the next window.
            if (mVideoPriorityList.isEmpty() || currentTime - mLastGetVideoPriorityTime >= 60 * 1000) {
                mLastGetVideoPriorityTime = currentTime;

                // Builds a virtual video with one resource per definition, eight in all. This lets
                // the player's picker choose among every definition without a real video.
                String jsonStr = "{\"resources\":[{\"cacheKey\":\"0\",\"definition\":\"ud_265\",\"video_url\":\"v\"},{\"cacheKey\":\"1\",\"definition\":\"ud\",\"video_url\":\"v\"},{\"cacheKey\":\"2\",\"definition\":\"hd_265\",\"video_url\":\"v\"},{\"cacheKey\":\"3\",\"definition\":\"hd\",\"video_url\":\"v\"},{\"cacheKey\":\"4\",\"definition\":\"sd_265\",\"video_url\":\"v\"},{\"cacheKey\":\"5\",\"definition\":\"sd\",\"video_url\":\"v\"},{\"cacheKey\":\"6\",\"definition\":\"ld_265\",\"video_url\":\"v\"},{\"cacheKey\":\"7\",\"definition\":\"ld\",\"video_url\":\"v\"}]}";
                // Fallback order used when the picker yields nothing. It is copied into the cached
                // list before picking.
                String[] videoResourcePriority = new String[] {"hd", "hd_265", "sd_265", "sd","ld_265","ld","ud_265","ud"};
                mVideoPriorityList.clear();
                mVideoPriorityList.addAll(Arrays.asList(videoResourcePriority));
                DoveVideoInfo virtualDoveVideoInfo = JSON.parseObject(jsonStr, DoveVideoInfo.class);
                MediaPlayControlContext playControlContext = MediaPlayControlUtil.getDefaultMediaPlayControlContext(
                    SourcingBase.getInstance().getApplicationContext(), "ICBU", virtualDoveVideoInfo.getVideoId(),
                    false);
                MediaPlayControlUtil mediaPlayControlUtil = new MediaPlayControlUtil(playControlContext);
                // pickVideoUrl records the chosen resource's cache key on playControlContext.
                // getDoveVideoResource then maps that key back to the resource and its definition.
                mediaPlayControlUtil.pickVideoUrl(virtualDoveVideoInfo);
                if (!TextUtils.isEmpty(playControlContext.getCacheKey())) {
                    DoveVideoResource doveVideoResource = MediaPlayControlUtil.getDoveVideoResource(
                        playControlContext,
                        virtualDoveVideoInfo);
                    if (doveVideoResource != null && !TextUtils.isEmpty(doveVideoResource.definition)) {
                        // 将优选出的清晰度移到列表首位
                        mVideoPriorityList.remove(doveVideoResource.definition);
                        // For example, if the picker chooses "sd", the list becomes sd, hd,
                        // hd_265, sd_265, ld_265, ld, ud_265, ud.
                        mVideoPriorityList.add(0, doveVideoResource.definition);
                        DoveLogUtil.logD(TAG, "getVideoPriorityInfo time cost=" + (System.currentTimeMillis() - currentTime));
                    }
                } else {
                    DoveLogUtil.logE(TAG, "TextUtils.isEmpty(playControlContext.getCacheKey())");
                }
            }
            // A copy is returned so that callers cannot change the cached list outside the lock.
            return new ArrayList<>(mVideoPriorityList);
        }
    }

    @Nullable
    public static String queryVideoResources(String videoId) {
        if (TextUtils.isEmpty(videoId)) {
            return null;
        }
        DoveLogUtil.logD(TAG, "queryVideoResources start videoID=" + videoId);
        if (mVideoResourcesMap.containsKey(videoId)) {
            DoveLogUtil.logD(TAG, "queryVideoResources get json from map videoID=" + videoId);
            return mVideoResourcesMap.get(videoId);
        }

        String json = DoveVideoResourcesCacheUtils.readFile(SourcingBase.getInstance().getApplicationContext(), videoId);
        if (!TextUtils.isEmpty(json)) {
            mVideoResourcesMap.put(videoId, json);
            DoveLogUtil.logD(TAG, "queryVideoResources get json from disk videoID=" + videoId);
            return json;
        }

        // putIfAbsent makes every thread asking for this id use the same monitor object. A thread
        // that loses the race uses the winner's lock instead of its own new one.
        Object previousLock = new Object();
        Object oldLock = mLocksMap.putIfAbsent(videoId, previousLock);
        Object objectLock = oldLock == null ? previousLock : oldLock;
        synchronized (objectLock) {
            // This second check inside the lock lets threads that waited behind a finished fetch
            // read the map instead of requesting again.
            if (!mVideoResourcesMap.containsKey(videoId)) {
                DoveLogUtil.logD(TAG, "queryVideoResources get json from network videoID=" + videoId);
                String data = null;
                try {
                    MtopRequestWrapper mtopRequestWrapper
                            = MtopRequestWrapper.build("mtop.icbu.cloudvideo.video.query", "1.0", "POST");
                    mtopRequestWrapper.addRequestParameters("videoId", videoId);
                    mtopRequestWrapper.addRequestParameters("expectedCodec", "H265");
                    // The query asks the service for H265 and the definition order hd, sd, ld, ud,
                    // separated by '#'.
                    mtopRequestWrapper.addRequestParameters("expectedDefPriority", "hd#sd#ld#ud");
                    mtopRequestWrapper.appendDefaultParams = true;
                    MtopResponseWrapper mtopResponseWrapper = MtopClient.syncRequest(mtopRequestWrapper, MtopResponseWrapper.class);
                    if (mtopResponseWrapper == null || !mtopResponseWrapper.isApiSuccess()) {
                        return null;
                    }
                    data = mtopResponseWrapper.getDataAsJsonString();
                    if (!TextUtils.isEmpty(data)) {
                        // Only non-empty payloads are cached in memory, so an empty answer is
                        // fetched again on a later call.
                        mVideoResourcesMap.put(videoId, data);
                    }
                    DoveVideoResourcesCacheUtils.saveFile(SourcingBase.getInstance().getApplicationContext(), videoId, data);
                } catch (MtopException ex) {
                    // An mtop failure is logged and leaves data null, so the caller gets null and
                    // the lock entry is still removed below.
                    DoveLogUtil.logE(TAG, ex.getErrorMsg(), ex);
                }
                // Removing the lock entry lets a later fetch for the same id create a fresh
                // monitor.
                mLocksMap.remove(videoId);
                return data;
            }
            DoveLogUtil.logD(TAG, "queryVideoResources get json from synchronized map videoID=" + videoId);
            return mVideoResourcesMap.get(videoId);
        }
    }

    /**
     * Parses the JSON from queryVideoResources into a DoveVideoInfo. Parse errors are logged and
     * give null, as does a missing payload.
     */
    public static DoveVideoInfo queryVideoResourcesForDove(String videoId) {
        try {
            String resources = queryVideoResources(videoId);
            if (resources != null) {
                return JSON.parseObject(resources, DoveVideoInfo.class);
            }
        } catch (Exception ex) {
            DoveLogUtil.logE(TAG, ex.getMessage(), ex);
        }
        return null;
    }

    @Deprecated
    public static String uiStyleToUiMode(int uiStyle) {
        switch (uiStyle) {
            case 1:
                return "common";
            case 2:
                return "following";
            case 3:
                return "immersive";
            case 8:
                return "complete";
            case 5:
                return "common1";
            case 6:
                return "common2";
            case 7:
                return "common3";
            default:
                return null;
        }
    }

    /**
     * A non-zero scenarioType selects the live id "liveUuid". Zero or a null renderingData selects
     * "feedsId".
     */
    public static String getContentId(JSONObject nodeFullData, DXRenderingData renderingData) {
        if (nodeFullData == null) {
            return null;
        }

        if ((renderingData != null) && (renderingData.scenarioType != 0)) {
            return nodeFullData.getString("liveUuid");
        }

        return nodeFullData.getString("feedsId");
    }

    /**
     * Prefers a non-empty "companyId". Otherwise it falls back to companyInfo.vaccountId, and it
     * returns null when companyInfo is absent.
     */
    public static String getCompanyId(JSONObject nodeFullData) {
        if (nodeFullData == null) {
            return null;
        }
        String companyId = nodeFullData.getString("companyId");
        if (!TextUtils.isEmpty(companyId)) {
            return companyId;
        }

        JSONObject companyJSONObject = nodeFullData.getJSONObject("companyInfo");
        if (companyJSONObject == null) {
            return null;
        }
        String vaccountId = companyJSONObject.getString("vaccountId");
        return vaccountId;
    }

    public static String getFeedsId(JSONObject nodeFullData) {
        if (nodeFullData == null) {
            return null;
        }
        return nodeFullData.getString("feedsId");
    }

    /**
     * Only a null roleType in videoData falls through to companyInfo.roleType in nodeFullData. An
     * empty string there is returned as it is.
     */
    public static String getRoleType(DXRenderingData renderingData) {
        if (renderingData == null) {
            return null;
        }
        String roleType = null;
        if (renderingData.videoData != null) {
            roleType = renderingData.videoData.getString("roleType");
        }

        if (roleType != null) {
            return roleType;
        }

        if (renderingData.nodeFullData == null) {
            return null;
        }

        JSONObject companyInfo = renderingData.nodeFullData.getJSONObject("companyInfo");

        if (companyInfo == null) {
            return null;
        }

        return companyInfo.getString("roleType");
    }

    /**
     * Looks for clickParam in this order: directly in videoData, then in traceInfo, then in
     * traceArgs. An empty result falls back to nodeFullData.clickParam.
     */
    public static String getClickParam(DXRenderingData renderingData) {
        if (renderingData == null) {
            return null;
        }
        String clickParam = null;
        try {
            if (renderingData.videoData != null) {
                if (renderingData.videoData.containsKey("clickParam")) {
                    clickParam = renderingData.videoData.getString("clickParam");
                } else if (renderingData.videoData.containsKey("traceInfo")
                    && renderingData.videoData.getJSONObject("traceInfo").containsKey("clickParam")) {
                    clickParam = renderingData.videoData.getJSONObject("traceInfo").getString("clickParam");
                } else if (renderingData.videoData.containsKey("traceArgs")
                    && renderingData.videoData.getJSONObject("traceArgs").containsKey("clickParam")) {
                    clickParam = renderingData.videoData.getJSONObject("traceArgs").getString("clickParam");
                }
            }
            if (TextUtils.isEmpty(clickParam) && renderingData.nodeFullData != null) {
                return renderingData.nodeFullData.getString("clickParam");
            }
        } catch (Throwable ex) {
            DoveLogUtil.logE(TAG, "getClickParam", ex);
        }
        return clickParam;
    }

    /**
     * Builds tracking parameters from the rendering data. When context, renderingData or videoData
     * is null, it returns a default with scene "MediaLibDefault" and type "content".
     */
    @NotNull
    public static VideoTrackParams getVideoTrackParams(Context context, DXRenderingData renderingData) {
        if (context != null && renderingData != null && renderingData.videoData != null) {
            String trueViewContentId = renderingData.videoData.getString("trueviewContentId");
            String scene = renderingData.videoData.getString("scene");
            String roleType = MediaLibUtil.getRoleType(renderingData);
            String referrer = renderingData.videoData.getString("referrer");
            String productId = renderingData.videoData.getString("product_id");
            String contentId = renderingData.videoData.getString("content_id");
            // Without an explicit content_id, the live or feed id from getContentId is used,
            // chosen by scenarioType.
            if (contentId == null) {
                contentId = MediaLibUtil.getContentId(renderingData.nodeFullData, renderingData);
            }

            VideoTrackParams trackParams = null;
            if (renderingData.videoData.containsKey("traceArgs")) {
                try {
                    // traceArgs is read as text and parsed into VideoTrackParams. A malformed
                    // value is logged and leaves trackParams null, so traceInfo is tried next.
                    String traceArgsStr = renderingData.videoData.getString("traceArgs");
                    trackParams = JSON.parseObject(traceArgsStr, VideoTrackParams.class);
                } catch (Exception ex) {
                    DoveLogUtil.logE(TAG, ex.getMessage(), ex);
                }
            }
            if (trackParams == null && renderingData.videoData.containsKey("traceInfo")) {
                JSONObject traceInfo = renderingData.videoData.getJSONObject("traceInfo");
                trackParams = getVideoTrackParamsFromTraceInfo(traceInfo);
            }
            // Fields set by traceArgs or traceInfo win. Every step below only fills a field that
            // is still null.
            if (trackParams == null) {
                trackParams = new VideoTrackParams(scene);
            }
            // scenarioType 0 gives type "content" and any other value gives "live".
            if (trackParams.getVideoType() == null) {
                trackParams.setVideoType(renderingData.scenarioType == 0 ? "content" : "live");
            }
            // 视频sdk传的contentId优先级最高:trueViewContentId>传的contentId>feedId
            if (trackParams.getContentId() == null) {
                trackParams.setContentId(trueViewContentId);
            }
            if (trackParams.getContentId() == null) {
                trackParams.setContentId(contentId);
            }
            if (trackParams.getRoleType() == null) {
                trackParams.setRoleType(roleType);
            }
            if (trackParams.getScene() == null) {
                trackParams.setScene(scene);
            }
            if (trackParams.getReferrer() == null) {
                trackParams.setReferrer(referrer);
            }
            if (trackParams.getProductId() == null) {
                trackParams.setProductId(productId);
            }
            // The rendering data's own videoId is the last fallback for the content id.
            if (trackParams.getContentId() == null) {
                trackParams.setContentId(renderingData.videoId);
            }
            // A known page name always replaces the scene, even one supplied by traceArgs or
            // traceInfo.
            String pageName = VideoTrackUtil.getPageName(context);
            if (!TextUtils.isEmpty(pageName)) {
                trackParams.setScene(DovePageNameMapAdapter.getPlaySceneName(pageName));
            }
            // The true-view content id is always overwritten with the feeds id, and becomes null
            // when nodeFullData lacks one.
            trackParams.setTrueViewContentId(getFeedsId(renderingData.nodeFullData));
            String clickParam = getClickParam(renderingData);
            if (!TextUtils.isEmpty(clickParam)) {
                HashMap<String, String> extraParams = trackParams.getExtraParams();
                if (extraParams == null) {
                    extraParams = new HashMap<>();
                    trackParams.setExtraParams(extraParams);
                }
                extraParams.put("clickParam", clickParam);
            }

            return trackParams;
        } else {
            return new VideoTrackParams("MediaLibDefault", "content");
        }
    }

    /**
     * Reads productId, videoType and businessType, which is used as the scene, from
     * traceInfo.param. The other string values go into extras. It returns null without a "param"
     * key.
     */
    public static VideoTrackParams getVideoTrackParamsFromTraceInfo(JSONObject traceInfo) {
        if (traceInfo == null || !traceInfo.containsKey("param")) {
            return null;
        }
        JSONObject param = traceInfo.getJSONObject("param");
        String productId = param.getString("productId");
        String videoType = param.getString("videoType");
        String scene = param.getString("businessType");
        HashMap<String, String> extraParams = new HashMap<>();
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            Object value = entry.getValue();
            if (!(value instanceof String)) {
                continue;
            }
            // 只取String类型的值
            String key = entry.getKey();
            String valueStr = (String)value;
            // Values are dropped by comparing values, not keys. For example, {productId:"9",
            // a:"9", b:"x"} gives extras {b:"x"}, because "a" shares the product id's value.
            if (valueStr.equals(productId) || valueStr.equals(videoType) || valueStr.equals(scene)) {
                continue;
            }
            extraParams.put(key, valueStr);
        }
        VideoTrackParams videoTrackParams = new VideoTrackParams(scene, videoType);
        videoTrackParams.setProductId(productId);
        // extraParams stays null on the result when no string entries remain.
        if (!extraParams.isEmpty()) {
            videoTrackParams.setExtraParams(extraParams);
        }
        return videoTrackParams;
    }

    /**
     * Uses "copywriting", and when that is empty falls back to "sourceText".
     */
    public static String getVideoDescribe(DXRenderingData data) {
        if (data == null || data.nodeFullData == null) {
            return null;
        }
        String videoDescribe = data.nodeFullData.getString("copywriting");
        if (TextUtils.isEmpty(videoDescribe)) {
            videoDescribe = data.nodeFullData.getString("sourceText");
        }
        return videoDescribe;
    }

    /**
     * It returns -1 only for null data. Otherwise the top-level duration is used, falling back to
     * resources.duration when it is not positive, and the result is scaled by 1000, so 15 becomes
     * 15000 and a missing duration gives 0.
     */
    public static int getVideoDuration(JSONObject videoData) {
        if (videoData == null) {
            return -1;
        }
        int duration = 0;
        try {
            if (videoData.containsKey("duration")) {
                duration = videoData.getIntValue("duration");
            }
            if (duration <= 0 && videoData.containsKey("resources")) {
                JSONObject resources = videoData.getJSONObject("resources");
                duration = resources.getIntValue("duration");
            }
        } catch (Throwable throwable) {
            DoveLogUtil.logE(TAG, "getVideoDuration", throwable);
        }
        return duration * 1000;
    }

    /**
     * Reads MediaLive.EnableWarmup through the adapter installed by init. Before init, no adapter
     * is set and warm-up counts as enabled.
     */
    public static boolean globalEnableWarmup() {
        if (MediaAdapteManager.mConfigAdapter != null) {
            String globalConfig = MediaAdapteManager.mConfigAdapter.getConfig("MediaLive", "EnableWarmup",
                    "true");
            return AndroidUtils.parseBoolean(globalConfig);
        }
        return true;
    }

    /**
     * Warm-up is enabled unless the config maps tv_use_warm_up to exactly "off". A missing config
     * map also enables it.
     */
    public static boolean tvEnableWarmup() {
        Map<String, String> tvConfigMap = OrangePlatform.getConfigs("asc_live_performance");  // null if not setup
        return tvConfigMap == null || !TextUtils.equals(tvConfigMap.get("tv_use_warm_up"), "off");  // 非off才执行预热
    }

    /**
     * Loads the player's native libraries through ReLinker, one name at a time, when they are not
     * yet loaded. If enableReLinker is anything but "true", this method loads nothing.
     */
    public static void loadLibraries() {
        if (!TaobaoMediaPlayer.isLibLoaded()) {
            //是否开启so重链接
            String globalConfig = OrangeConfig.getInstance().getConfig("DovePlayer", "enableReLinker", "true");
            if ("true".equals(globalConfig)) {
                TaobaoMediaPlayer.loadLibrariesOnce(libName -> {
                    ReLinker.loadLibrary(SourcingBase.getInstance().getApplicationContext(), libName);
                });
            }
        }
    }

    /**
     * Runs once per process, under the class lock. A null context returns without setting the
     * flag, so a later call with a context can still initialise.
     */
    public static synchronized void init(Context context, boolean isApkDebug) {
        if (context == null || mMediaLibHasInit) {
            return;
        }
        /// 全局变量
        {
            // The application and debug flag are stored globally first, because ApplicationUtils
            // below is given MediaSystemUtils.sApplication.
            MediaSystemUtils.sApplication = (Application)context.getApplicationContext();
            MediaSystemUtils.sIsApkDebug = isApkDebug;
            PlayerEnvironment.getProxy(context.getApplicationContext());
            AndroidUtils.getCpuMaxFreq();
        }
        /// 传入Adapter
        {
            // These adapters are what MediaAdapteManager consumers read. globalEnableWarmup, for
            // example, uses mConfigAdapter.
            MediaAdapteManager.mConfigAdapter = new DoveMediaConfigAdapter();
            MediaAdapteManager.mMeasureAdapter = new DoveMediaMeasureAdapter();
            MediaAdapteManager.mMediaNetworkUtilsAdapter = new DoveNetworkUtilsAdapter();
            //ApplicationUtils
            ApplicationUtils.setApplicationOnce(MediaSystemUtils.sApplication);
        }

        // Background work: it loads the native libraries, resolves each host in the configured DNS
        // preheat list through HttpStrategyUtils, and then warms up the resource picker.
        TaskFactory.forJob(()->{
            try {
                long start = System.currentTimeMillis();
                loadLibraries();
                JSONArray preHeatDnsList = JSON.parseArray(OrangeConfig.getInstance()
                    .getConfig("DWInteractive", "dnsPreheatingHostList", "[\"video01.alibaba.com\",\"sc01.alicdn.com\",\"vod-icbu.alicdn.com\",\"cloud.video.alibaba.com\",\"taomsg-imvod.alicdn.com\",\"ae-sg.cloudvideocdn.taobao.com\",\"daren-auth.alicdn.com\",\"tbm-auth.alicdn.com\",\"workspace.alibaba.com\",\"video-cdn.aliexpress-media.com\",\"cloud.video.taobao.com\",\"clouddisk.alibaba.com\"]"));
                for (int index = 0; index < preHeatDnsList.size(); index++) {
                    String host = preHeatDnsList.getString(index);
                    String firstIp = HttpStrategyUtils.getFirstIp(host);
                    DoveLogUtil.logD(TAG, "host=" + host + " ipByHttpDns=" + firstIp);
                }
                DoveLogUtil.logD(TAG, "getIpByHttpDns time cost=" + (System.currentTimeMillis() - start));
            } catch (Throwable e) {
                DoveLogUtil.logE(TAG, "dnsPreheatingHostList fail", e);
            }
            // This sits outside the try, so warm-up runs even when library loading or DNS
            // preheating throws.
            VideoResourcePickV2Util.warmUp();
            return true;
        }).execute();
        // The flag is set as soon as the job is queued, not when it completes.
        mMediaLibHasInit = true;
    }

    /**
     * Uses the rendering data's own coverUrl.
     */
    public static CoverImageUIControllerAdapter initCoverImageUIControllerAdapter(
        @NonNull CoverImageUIControllerAdapter coverImageUIControllerAdapter,
        @NonNull DXRenderingData data) {
        return initCoverImageUIControllerAdapter(coverImageUIControllerAdapter, data, data.coverUrl);
    }

    public static CoverImageUIControllerAdapter initCoverImageUIControllerAdapter(
        @NonNull CoverImageUIControllerAdapter coverImageUIControllerAdapter,
        @NonNull DXRenderingData data, @NonNull String coverUrl) {
        int viewWidth = 0;
        int viewHeight = 0;
        // viewWidth and viewHeight are read as strings and parsed only when made of digits.
        // Otherwise they stay 0.
        if (data.videoData != null) {
            String viewWidthStr = data.videoData.getString("viewWidth");
            if (viewWidthStr != null && TextUtils.isDigitsOnly(viewWidthStr)) {
                viewWidth = Integer.parseInt(viewWidthStr);
            }
            String viewHeightStr = data.videoData.getString("viewHeight");
            if (viewHeightStr != null && TextUtils.isDigitsOnly(viewHeightStr)) {
                viewHeight = Integer.parseInt(viewHeightStr);
            }
        }

        // scaleType 1 maps to FIT_XY, 2 to CENTER_CROP, and any other value to FIT_CENTER.
        ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
        if (data.scaleType == 1) {
            scaleType = ImageView.ScaleType.FIT_XY;
        } else if (data.scaleType == 2) {
            scaleType = ImageView.ScaleType.CENTER_CROP;
        }

        // An empty cover URL leaves the adapter untouched, and the adapter is returned either way
        // for chaining.
        if (!TextUtils.isEmpty(coverUrl)) {
            coverImageUIControllerAdapter.setCoverImageUrl(scaleType, coverUrl, viewWidth, viewHeight);
        }
        return coverImageUIControllerAdapter;
    }

    /**
     * Always enabled, with no config lookup.
     */
    public static boolean reuseLivePlayerEnable() {
        return true;
    }

    /**
     * Enabled unless DWInteractive.reusePlayerEnable holds something other than "true".
     */
    public static boolean reusePlayerEnable() {
        String globalConfig =
                OrangeConfig.getInstance().getConfig("DWInteractive", "reusePlayerEnable", "true");
        return "true".equals(globalConfig);
    }

    /**
     * Also treats the literal text "null", in any letter case, as empty, for example "NULL".
     */
    public static boolean stringIsEmpty(String str) {
        if (TextUtils.isEmpty(str)) {
            return true;
        }
        return "null".equalsIgnoreCase(str);
    }

    public static boolean floatGreater(float value1, float value2) {
        return compareFloat(value1, value2) > 0;
    }

    public static boolean floatLess(float value1, float value2) {
        return compareFloat(value1, value2) < 0;
    }

    public static boolean floatGreaterEquals(float value1, float value2) {
        return compareFloat(value1, value2) >= 0;
    }

    public static boolean floatLessEquals(float value1, float value2) {
        return compareFloat(value1, value2) <= 0;
    }

    /**
     * The == test catches exact matches, such as equal infinities, where subtraction gives NaN and
     * compareFloat would return 0 only by falling through.
     */
    public static boolean floatEquals(float value1, float value2) {
        return value1 == value2 || compareFloat(value1, value2) == 0;
    }

    /**
     * Fades a view in or out over 200 ms. It returns early when the view is already fully shown or
     * fully gone, so repeated calls do not restart the animation.
     */
    public static void showViewByAnimation(View view, boolean isShow) {
        if (isShow) {
            if (view.getVisibility() == View.VISIBLE
                    && floatGreaterEquals(view.getAlpha(), 1.0f)) {
                return;
            }
            // clearAnimation cancels a legacy Animation only. The ViewPropertyAnimator started
            // below replaces any running fade on alpha.
            view.clearAnimation();
            view.animate().alphaBy(0f).alpha(1f)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(null)
                    .start();
            // The view is made visible at once so that the fade-in can be seen.
            view.setVisibility(View.VISIBLE);
            return;
        }
        if (view.getVisibility() == View.GONE
                && floatLessEquals(view.getAlpha(), 0f)) {
            return;
        }
        view.clearAnimation();
        view.animate().alphaBy(1f).alpha(0f)
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Visibility switches to GONE only after the fade finishes, so the view
                        // stays laid out while it fades.
                        view.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * The info counts as playable when it has a direct doveVideoUrl or a non-empty resources list,
     * or a live FLV or RTC URL. Otherwise it logs an error and returns false.
     */
    public static boolean checkVideoInfo(DoveVideoInfo doveVideoInfo) {
        if (doveVideoInfo == null) {
            Logger5.error(TAG, "checkVideoInfo doveVideoInfo == null");
            return false;
        }
        boolean videoUrlLegal = false;
        if (!TextUtils.isEmpty(doveVideoInfo.doveVideoUrl)) {
            videoUrlLegal = true;
        } else if (doveVideoInfo.resources != null && !doveVideoInfo.resources.isEmpty()) {
            videoUrlLegal = true;
        }
        boolean liveUrLegal = false;
        if (doveVideoInfo.liveInfo != null) {
            if (!TextUtils.isEmpty(doveVideoInfo.liveInfo.flvUrl)
                || !TextUtils.isEmpty(doveVideoInfo.liveInfo.rtcUrl)) {
                liveUrLegal = true;
            }
        }
        if (!videoUrlLegal && !liveUrLegal) {
            Logger5.error(TAG, "checkVideoInfo doveVideoInfo is not legal");
            return false;
        }
        return true;
    }

    /**
     * 预处理下videoUrl，拼成完整scheme格式
     */
    public static String preHandleVideoUrlSchema(String videoUrl) {
        if(TextUtils.isEmpty(videoUrl)){
            return videoUrl;
        }
        // A protocol-relative URL such as "//host/a.mp4" is given the scheme from
        // ModuleConstantUtil. Other URLs pass through unchanged.
        if(videoUrl.startsWith("//")){
            videoUrl = ModuleConstantUtil.getURLSchema() + videoUrl;
        }
        return videoUrl;
    }

    /**
     * Sends a custom event named "asc_trueview_mtop" with page, content id and, when present,
     * product id. It does this only when the context is a UTBaseContext.
     */
    public static void uploadVideoDataErrorMessage(Context context, DXRenderingData renderingData) {
        if (!(context instanceof UTBaseContext)) {
            return;
        }
        VideoTrackParams videoTrackParams = getVideoTrackParams(context, renderingData);
        TrackMap trackMap = new TrackMap();
        trackMap.put("page", videoTrackParams.getScene());
        trackMap.put("content_id", videoTrackParams.getContentId());
        if (videoTrackParams.getProductId() != null) {
            trackMap.put("product_id", videoTrackParams.getProductId());
        }
        BusinessTrackInterface.getInstance().onCustomEvent(videoTrackParams.getScene(), "asc_trueview_mtop", trackMap);
    }

    @WorkerThread
    public static DoveUrlInfo getVideoUrlInfo(String videoUrl) {
        DoveUrlInfo doveUrlInfo = new DoveUrlInfo(-1L, false, false, false, -1f);
        // Only URLs starting with "http" are probed, which also covers https. The log shows at
        // most the first 50 characters.
        if (TextUtils.isEmpty(videoUrl) || !videoUrl.startsWith("http")) {
            // 记录无效URL日志
            String urlPreview = videoUrl != null ? videoUrl.substring(0, Math.min(videoUrl.length(), 50)) : "null";
            Logger5.warn(TAG, "Invalid URL: " + urlPreview);
            return doveUrlInfo;
        }

        long beginTime = System.currentTimeMillis();
        java.net.HttpURLConnection conn = null;

        try {
            try {
                java.net.URL url = new java.net.URL(videoUrl);
                conn = (java.net.HttpURLConnection) url.openConnection();

                // 发送HEAD请求获取Content-Length
                conn.setRequestMethod("HEAD");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                // 200 and 206 are the only accepted statuses. Any other status returns the default
                // info.
                if (responseCode != java.net.HttpURLConnection.HTTP_OK && responseCode != java.net.HttpURLConnection.HTTP_PARTIAL) {
                    DoveLogUtil.logE(TAG, "HEAD request failed with code: " + responseCode);
                    return doveUrlInfo;
                }

                // 获取文件大小
                long contentLength = conn.getContentLengthLong();
                // An unknown (-1) or zero length cannot size the windows, so the default is
                // returned.
                if (contentLength <= 0) {
                    DoveLogUtil.logE(TAG, "Invalid content length: " + contentLength);
                    return doveUrlInfo;
                }

                // 检查开头
                int frontSize = Math.min(64 * 1024, (int) contentLength);
                byte[] frontData = readRange(url, 0, frontSize - 1);
                boolean hasMoov = false;
                boolean hasMoovFront = false;
                boolean hasMoovEnd = false;
                float duration = -1.0f;

                if (frontData.length > 0) {
                    ParseResult frontResult = parseMoovAndDuration(frontData);
                    hasMoov = frontResult.hasMoov;
                    // A moov found in the front window counts as being at the front.
                    hasMoovFront = hasMoov;
                    duration = frontResult.duration;
                    DoveLogUtil.logD(TAG, "Front check: hasMoov=" + hasMoovFront + ", duration=" + duration);
                }

                // 如果开头没有，检查结尾
                if (!hasMoov && contentLength > frontSize) {
                    // The tail window starts at the first box boundary beyond the front window,
                    // found by walking the box sizes in the front data, and covers at most 64 KiB.
                    long tailStart = 0;
                    // For example, ftyp of 32 bytes followed by mdat of 5,000,000 bytes moves
                    // tailStart to 5,000,032, past the front window. That offset becomes the start
                    // of the tail range.
                    while (tailStart + 8 <= frontData.length) {
                        long boxSize = readBoxSize(frontData, (int) tailStart);
                        // A size below 8, such as 0 or a 64-bit size whose field is cut off, stops
                        // the walk where it is.
                        if (boxSize < 8) {
                            break;
                        }
                        tailStart += boxSize;
                    }
                    // When the walk ends inside the front window, for example because every box
                    // fits in it and none is moov, no tail read happens.
                    byte[] tailData = tailStart >= frontSize && tailStart < contentLength
                            ? readRange(url, tailStart, Math.min(contentLength, tailStart + 64 * 1024) - 1)
                            : new byte[0];
                    if (tailData.length > 0) {
                        ParseResult tailResult = parseMoovAndDuration(tailData);
                        hasMoovEnd = tailResult.hasMoov;
                        hasMoov = hasMoovEnd;
                        // A duration from the front window takes precedence over one from the
                        // tail.
                        if (duration < 0) {
                            duration = tailResult.duration;
                        }
                        DoveLogUtil.logD(TAG, "Tail check: hasMoov=" + hasMoovEnd + ", duration=" + duration);
                    }
                }

                DoveLogUtil.logD(TAG, "Analyzed: len=" + contentLength + ", moov=" + hasMoov
                        + ", front=" + hasMoovFront + ", end=" + hasMoovEnd + ", duration=" + String.format("%.2f", duration) + "s");
                doveUrlInfo = new DoveUrlInfo(contentLength, hasMoov, hasMoovFront, hasMoovEnd, duration);
                return doveUrlInfo;

            } catch (Exception e) {
                DoveLogUtil.logE(TAG, "Error analyzing video URL: " + e.getMessage(), e);
                return doveUrlInfo;

            } finally {
                try {
                    if (conn != null) conn.disconnect();
                } catch (Throwable ignored) {
                    // ignore
                }
            }

        } finally {
            // This outer finally logs the elapsed time on every return path, including early
            // failures.
            DoveLogUtil.logD(TAG, "getVideoUrlInfo total time cost: " + (System.currentTimeMillis() - beginTime) + "ms");
        }
    }

    // Reads the size of the box at offset, using the 64-bit size when the 32-bit size is 1.
    private static long readBoxSize(byte[] data, int offset) {
        long size = ((data[offset] & 0xFFL) << 24) | ((data[offset + 1] & 0xFF) << 16) |
                ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
        if (size == 1 && offset + 16 <= data.length) {
            size = 0;
            for (int i = 8; i < 16; i++) {
                size = (size << 8) | (data[offset + i] & 0xFF);
            }
        }
        return size;
    }

    // 字节范围读取
    private static byte[] readRange(java.net.URL url, long start, long end) {
        java.net.HttpURLConnection conn = null;
        try {
            conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);

            int responseCode = conn.getResponseCode();
            if (responseCode >= 400) {
                DoveLogUtil.logE(TAG, "Range request failed: " + responseCode);
                return new byte[0];
            }

            try (java.io.InputStream input = conn.getInputStream();
                 java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {

                // 读取数据
                byte[] buffer = new byte[1024];
                int bytesRead;
                // Reads in 1 KiB chunks until end of stream and collects the whole response body.
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
                return output.toByteArray();
            }

        } catch (Exception e) {
            DoveLogUtil.logE(TAG, "Range read error [" + start + "-" + end + "]: " + e.getMessage(), e);
            return new byte[0];
        } finally {
            try {
                if (conn != null) conn.disconnect();
            } catch (Throwable ignored) {
                // ignore
            }
        }
    }

    // 解析结果数据类
    public static class ParseResult {
        boolean hasMoov;
        float duration;

        public ParseResult(boolean hasMoov, float duration) {
            this.hasMoov = hasMoov;
            this.duration = duration;
        }
    }

    // 统一解析moov atom和duration的方法
    private static ParseResult parseMoovAndDuration(byte[] data) {
        // Walks top-level MP4 boxes inside the window: each box begins with a 4-byte big-endian
        // size followed by a 4-byte ASCII type, and the size covers the header. For example, bytes
        // 00 00 00 20 then "ftyp" form a 32-byte box, so the next box starts 32 bytes later. A
        // moov box is reported when its header lies within the window.
        int length = data.length;
        int offset = 0;
        boolean hasMoov = false;
        float duration = -1.0f;

        // The loop needs more than 8 bytes left, so a header in the last 8 bytes of the window is
        // not inspected.
        while (offset < length - 8) {
            int size = ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) |
                    ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
            // A size of 0 ends the walk.
            if (size == 0) {
                break;
            }
            // Any other size below 8, including 1 and values with the top bit set, skips 8 bytes
            // and tries again.
            if (size < 8) {
                offset += 8;
                continue;
            }
            int nextOffset = offset + size;
            String boxType = new String(data, offset + 4, 4, StandardCharsets.ISO_8859_1);
            if ("moov".equals(boxType)) {
                hasMoov = true;
                // 同时尝试提取duration
                duration = parseDurationFromMoov(data, offset + 8, Math.min(nextOffset, length));
            }
            // A box that runs past the window ends the walk, since the next header is not in the
            // buffer.
            if (nextOffset > length) {
                break;
            }
            offset = nextOffset;
        }

        return new ParseResult(hasMoov, duration);
    }

    // 从moov中的mvhd解析duration（秒）
    private static float parseDurationFromMoov(byte[] data, int offset, int end) {
        while (offset < end - 16) {
            int size = ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) |
                    ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
            // Sizes below 16 stop the walk, as does a child that runs past the buffer.
            if (size < 16) {
                break;
            }
            int nextOffset = offset + size;
            if (nextOffset > data.length) {
                break;
            }
            String boxType = new String(data, offset + 4, 4, StandardCharsets.ISO_8859_1);
            if ("mvhd".equals(boxType)) {
                // 解析mvhd
                int version = data[offset + 8] & 0xFF;
                int flags1 = data[offset + 9] & 0xFF;
                int flags2 = data[offset + 10] & 0xFF;
                int flags3 = data[offset + 11] & 0xFF;

                // After the version byte and three flag bytes come creation and modification
                // times: 4 bytes each in version 0 and 8 bytes each in version 1.
                int pos = offset + 12;
                int timeStampSize = (version == 1) ? 8 : 4;
                pos += timeStampSize * 2; // creation and modification time

                // The 4-byte timescale and the duration, 4 bytes for version 0 and 8 bytes for
                // version 1, must lie inside the buffer. An mvhd cut off by the window
                // gives -1 rather than an exception.
                if (pos + 4 + timeStampSize > data.length) {
                    return -1.0f;
                }

                int timescale = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) |
                        ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
                long duration = ((data[pos + 4] & 0xFF) << 24) | ((data[pos + 5] & 0xFF) << 16) |
                        ((data[pos + 6] & 0xFF) << 8) | (data[pos + 7] & 0xFF);
                if (version == 1) {
                    duration = (duration << 32) | ((data[pos + 8] & 0xFFL) << 24) | ((data[pos + 9] & 0xFF) << 16) |
                            ((data[pos + 10] & 0xFF) << 8) | (data[pos + 11] & 0xFF);
                }

                // A timescale of zero or below gives no division, and the walk moves on to the
                // next child.
                if (timescale > 0 && duration >= 0) {
                    return (float) duration / timescale;
                }
            }
            offset = nextOffset;
        }
        return -1.0f;
    }

}

/*
 * Builds analytics data for video playback. It resolves a tracking page name from the visible
 * fragment tree or the context, flattens parameters into caret-separated key:value strings, and
 * reports a suspend event on pause. getPageName walks fragments with getChildActivityFragment and
 * fragmentIsVisibleForUser and reads names through getPageNameFromUTContext, falling back to the
 * context class name. trackVideoPause updates the shared VideoTrackParams (last play time, play
 * id, video or live id, page name). It then builds its event map through
 * processTrackParamsForBusiness, adds timing, step and common arguments, and sends the event
 * through BusinessTrackInterface.
 */
package com.alibaba.sdk.android.mediaplayer.utils;

import android.alibaba.support.analytics.UTPageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.UTBaseContext;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.android.sourcingbase.utils.XposedDetector;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.network.util.NetworkUtil;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoViewInitParams;
import com.alibaba.sdk.android.mediaplayer.model.VideoScenarioType;
import com.alibaba.sdk.android.mediaplayer.model.VideoTrackParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import unnamed.Logger5;
import unnamed.TrackUtils;

public class VideoTrackUtil {
    /**
     * Page name used for a null context; trackVideoPause also treats this value as unresolved and
     * tries to replace it.
     */
    private static final String DEFAULT_PAGE_NAME = "MediaLibDefault";
    private static final String TAG = VideoTrackUtil.class.getSimpleName() + ".AliSourcingMedia";

    /**
     * A fragment counts as seen by the user only when it is visible, has the user-visible hint set
     * and is resumed; null never counts.
     */
    private static boolean fragmentIsVisibleForUser(final Fragment fragment) {

        if (fragment == null) {
            return false;
        }

        return fragment.isVisible() && fragment.getUserVisibleHint() && fragment.isResumed();

    }

    /**
     * Depth-first search over child fragments, last index first. A matching descendant is returned
     * before its parent is tested, so the deepest visible fragment wins. Returns null for a
     * detached fragment or when nothing in the subtree is visible.
     */
    private static Fragment getChildActivityFragment(final Fragment activityFragment) {

        if (activityFragment == null || activityFragment.getHost() == null) {
            return null;
        }

        List<Fragment> activityFragments = activityFragment.getChildFragmentManager().getFragments();

        if (!activityFragments.isEmpty()) {

            for (int i = activityFragments.size() - 1; i >= 0; i--) {

                Fragment currentChildFragment = activityFragments.get(i);

                Fragment childFragment = getChildActivityFragment(currentChildFragment);

                if (childFragment != null) {
                    return childFragment;
                }

                if (fragmentIsVisibleForUser(currentChildFragment)) {
                    return currentChildFragment;
                }

            }

        }

        return null;
    }

    public static String getContextClassName(final Context mContext) {
        return mContext != null ? mContext.getClass().getSimpleName() : DEFAULT_PAGE_NAME;
    }

    private static String getLiveUUid(String mediaUrl) {
        return null;
    }

    /**
     * For a FragmentActivity the order is: a visible UTBaseContext fragment's page name, then the
     * activity's own page info if it is a UTBaseContext, then its class name. Other contexts skip
     * the fragment search.
     */
    public static String getPageName(final Context mContext) {

        if (mContext instanceof FragmentActivity) {

            Fragment visibleFragment = null;

            List<Fragment> fragments = ((FragmentActivity) mContext).getSupportFragmentManager().getFragments();

            if (!fragments.isEmpty()) {

                // Scans top-level fragments from last to first. For each, a visible descendant
                // that implements UTBaseContext is preferred over the top-level fragment itself,
                // and the first match ends the scan.
                for (int i = fragments.size() - 1; i >= 0; i--) {

                    Fragment customFragment = fragments.get(i);

                    Fragment activityFragment = getChildActivityFragment(customFragment);

                    if (activityFragment instanceof UTBaseContext) {
                        visibleFragment = activityFragment;
                        break;
                    }

                    if (customFragment instanceof UTBaseContext && fragmentIsVisibleForUser(customFragment)) {
                        visibleFragment = customFragment;
                        break;
                    }

                }
            }

            // visibleFragment is null or a UTBaseContext here, so the cast holds; null yields a
            // null name.
            String pageName = getPageNameFromUTContext((UTBaseContext) visibleFragment);

            if (TextUtils.isEmpty(pageName) && mContext instanceof UTBaseContext) {
                pageName = getPageNameFromUTContext((UTBaseContext) mContext);
            }

            if (TextUtils.isEmpty(pageName)) {
                pageName = getContextClassName(mContext);
                Logger5.warn(TAG, "TextUtils.isEmpty(pageName)");
            }
            Logger5.debug(TAG, "getPageName pageName=" + pageName);
            return pageName;
        } else {
            if (mContext instanceof UTBaseContext) {
                String pageName = getPageNameFromUTContext((UTBaseContext) mContext);
                if (TextUtils.isEmpty(pageName)) {
                    return getContextClassName(mContext);
                } else {
                    return pageName;
                }
            } else {
                return getContextClassName(mContext);
            }

        }


    }

    /**
     * A null context or missing page info both give null, so callers fall through to their next
     * source.
     */
    private static String getPageNameFromUTContext(final UTBaseContext utBaseContext) {

        if (utBaseContext == null) {
            return null;
        }

        if (utBaseContext.getPageInfo() != null) {
            return utBaseContext.getPageInfo().getPageName();
        }

        return null;
    }

    /**
     * An explicit mVideoId in the init params takes precedence over the id carried by the video
     * info.
     */
    private static String getVideoId(DoveVideoViewInitParams params, DoveVideoInfo doveVideoInfo) {

        if (params != null && !TextUtils.isEmpty(params.mVideoId)) {
            return params.mVideoId;
        }

        if (doveVideoInfo == null) {
            return null;
        }

        return doveVideoInfo.getVideoId();
    }

    /**
     * Serializes with fastjson and parses the result back into a JSON object, so a bean or a map
     * becomes key/value pairs. Entries with an empty key or null value are skipped, so fields a=1
     * and b=null give "a:1". A failure returns whatever was built so far, possibly empty.
     */
    public static String parseObjectToUtString(final @Nullable Object object) {

        StringBuilder sb = new StringBuilder();

        if (object == null) {
            return sb.toString();
        }

        try {
            String trackParamsStr = JSON.toJSONString(object);

            JSONObject jsonObject = JSON.parseObject(trackParamsStr);

            if (jsonObject == null || jsonObject.isEmpty()) {
                return sb.toString();
            }

            Set<Map.Entry<String, Object>> entrySet = jsonObject.entrySet();

            for (Map.Entry<String, Object> entry : entrySet) {

                if (entry == null || TextUtils.isEmpty(entry.getKey()) || entry.getValue() == null) {
                    continue;
                }

                // The caret goes only between entries, never before the first.
                if (sb.length() != 0) {
                    sb.append("^");
                }
                sb.append(entry.getKey()).append(":").append(entry.getValue());

            }
        } catch (Exception ignore) {
        }

        return sb.toString();
    }

    private static String parseUuidFromMediaUrl(String mediaUrl) {
        try {
            int index = mediaUrl.indexOf('?');
            if (index != -1) {
                mediaUrl = mediaUrl.substring(0, index);
            }

            index = mediaUrl.lastIndexOf('/');
            if (index != -1) {
                mediaUrl = mediaUrl.substring(index + 1);
            }

            index = mediaUrl.indexOf('_');
            if (index != -1) {
                mediaUrl = mediaUrl.substring(0, index);
            }

            index = mediaUrl.indexOf('.');
            if (index != -1) {
                mediaUrl = mediaUrl.substring(0, index);
            }
        } catch (Exception e) {
            return null;
        }
        return mediaUrl;
    }

    /**
     * @description 拼接字段
     */
    public static String processTrackParams(final Context mContext, final VideoTrackParams trackParams) {

        // An empty scene or the literal text "null" is replaced by the resolved page name and
        // written back into trackParams. The output starts "type:<scene>^step:<n>", and optional
        // fields follow in a fixed order.
        if (mContext == null || trackParams == null) {
            return "";
        }

        if (TextUtils.isEmpty(trackParams.getScene()) || "null".equalsIgnoreCase(trackParams.getScene())) {
            trackParams.setScene(getPageName(mContext));
        }

        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append("type:").append(trackParams.getScene() != null ? trackParams.getScene() : "");

        String step = String.valueOf(BusinessTrackInterface.getInstance().getStep());

        strBuilder.append("^").append("step:").append(step);

        if (trackParams.getVideoType() != null) {
            strBuilder.append("^").append("video_type:").append(trackParams.getVideoType());
        }

        if (trackParams.getContentId() != null) {
            strBuilder.append("^").append("content_id:").append(trackParams.getContentId());
        }

        if (trackParams.getProductId() != null) {
            strBuilder.append("^").append("product_id:").append(trackParams.getProductId());
        }

        if (trackParams.getRoleType() != null) {
            strBuilder.append("^").append("roleType:").append(trackParams.getRoleType());
        }

        if (trackParams.getReferrer() != null) {
            strBuilder.append("^").append("referrer:").append(trackParams.getReferrer());
        }

        // Extra params are appended as given, without checks for empty keys or null values and
        // without removing keys already written.
        if (trackParams.getExtraParams() != null && !trackParams.getExtraParams().isEmpty()) {

            Set<Map.Entry<String, String>> extraParamSet = trackParams.getExtraParams().entrySet();

            for (Map.Entry<String, String> entry : extraParamSet) {
                strBuilder.append("^").append(entry.getKey()).append(":").append(entry.getValue());
            }
        }

        // The version and preload flag are always appended, after the optional fields.
        strBuilder.append("^").append("DoveVideoViewVersion").append(":").append("4.1.0");

        strBuilder.append("^")
                .append("autoPreloadEnable")
                .append(":")
                .append(MediaLibUtil.autoPreloadEnable());

        String xposedName = XposedDetector.getCurrentXposedName();

        if (!TextUtils.isEmpty(xposedName)) {
            strBuilder.append("^").append("xpname").append(":").append(xposedName);
        }

        // Proxy and VPN state are written as "1" or "0".
        strBuilder.append("^").append("network_proxy").append(":").append(NetworkUtil.isWifiProxy(mContext) ? "1"
                : "0");
        strBuilder.append("^").append("network_vpn").append(":").append(NetworkUtil.isVPN(mContext) ? "1" : "0");

        if (!TextUtils.isEmpty(trackParams.getPageName())) {
            strBuilder.append("^").append("pageName").append(":").append(trackParams.getPageName());
        }

        return strBuilder.toString();
    }

    /**
     * Fixed keys whose fields are missing are stored with null values. Extra params are added
     * last, so an extra key with the same name overrides a fixed one. Returns null for a null
     * context or params, and writes the current business step into params that have none.
     */
    public static HashMap<String, String> processTrackParamsForBusiness(final Context mContext,
                                                                        final VideoTrackParams trackParams) {

        if (mContext == null || trackParams == null) {
            return null;
        }

        HashMap<String, String> utMap = new HashMap<>();

        utMap.put("video_id", trackParams.getVideoId());

        utMap.put("trueview-contentid", trackParams.getTrueViewContentId());

        utMap.put("live_uuid", trackParams.getLiveUUid());

        utMap.put("product_id", trackParams.getProductId());

        utMap.put("roleType", trackParams.getRoleType());

        utMap.put("video_duration", trackParams.getVideoDuration());

        utMap.put("referrer", trackParams.getReferrer());

        if (trackParams.getStep() == null) {
            trackParams.setStep(String.valueOf(BusinessTrackInterface.getInstance().getStep()));
        }

        utMap.put("icbuplay_id", trackParams.getPlayId());

        HashMap<String, String> trackParamsMap = trackParams.getExtraParams();

        if (trackParamsMap != null && !trackParamsMap.isEmpty()) {
            utMap.putAll(trackParamsMap);
        }

        return utMap;
    }

    public static void trackVideoPause(DoveVideoViewInitParams initParams,
                                       DoveVideoInfo doveVideoInfo,
                                       long duration,
                                       long playTime,
                                       float avgPlaySpeed,
                                       String mediaUrl) {

        // Missing params or a negative play time end the call after a warning.
        if (null == initParams || null == initParams.videoTrackParams || playTime < 0) {
            Logger5.warn(TAG, "trackPause null == initParams || null == initParams.videoTrackParams || playTime < 0");
            return;
        }
        VideoTrackParams videoTrackParams = initParams.videoTrackParams;
        long seekStep = playTime - videoTrackParams.getLastPlayTime();
        Logger5.debug(TAG, "trackVideoPause diffTime=" + seekStep);

        // The gap from the last recorded play time must be at least 100, and nothing is updated
        // otherwise. Example: last 5000 and playTime 5050 give 50, which is dropped; playTime 5200
        // records 5200 and reports. A backward seek gives a negative gap and is dropped too.
        if (seekStep < 100) {
            Logger5.warn(TAG, "trackVideoPause layTime - videoTrackParams.getLastPlayTime() < 100");
            return;
        }

        videoTrackParams.setLastPlayTime(playTime);
        // The play id is created once per params object and reused, so later events share one
        // playback id.
        if (TextUtils.isEmpty(videoTrackParams.getPlayId())) {
            videoTrackParams.setPlayId(UUID.randomUUID().toString());
        }

        // Playback scenarios fill the video id and all others the live id, each only while it is
        // still empty.
        if (initParams.mVideoScenarioType == VideoScenarioType.PLAY_BACK) {
            if (TextUtils.isEmpty(videoTrackParams.getVideoId())) {
                videoTrackParams.setVideoId(getVideoId(initParams, doveVideoInfo));
            }
        } else {
            if (TextUtils.isEmpty(videoTrackParams.getLiveUUid())) {
                videoTrackParams.setLiveUUid(getLiveUUid(mediaUrl));
            }
        }

        // An empty, "null" or default page name takes the scene. If it is still empty or the
        // default, the context's page name is looked up. A final empty result falls back to the
        // default, so the prefix step below always has a string.
        if (TextUtils.isEmpty(videoTrackParams.getPageName())) {
            videoTrackParams.setPageName(videoTrackParams.getScene());
        } else if ("null".equalsIgnoreCase(videoTrackParams.getPageName())) {
            videoTrackParams.setPageName(videoTrackParams.getScene());
        } else if (DEFAULT_PAGE_NAME.equalsIgnoreCase(videoTrackParams.getPageName())) {
            videoTrackParams.setPageName(videoTrackParams.getScene());
        }

        if (TextUtils.isEmpty(videoTrackParams.getPageName())
                || DEFAULT_PAGE_NAME.equalsIgnoreCase(videoTrackParams.getPageName())) {
            videoTrackParams.setPageName(getPageName(initParams.mContext));
        }

        if (TextUtils.isEmpty(videoTrackParams.getPageName())) {
            videoTrackParams.setPageName(DEFAULT_PAGE_NAME);
        }

        HashMap<String, String> pauseBusinessParams = processTrackParamsForBusiness(initParams.mContext,
                initParams.videoTrackParams);

        // "0" marks live and "2" every other scenario.
        pauseBusinessParams.put("play_scenario", initParams.mVideoScenarioType == VideoScenarioType.LIVE ? "0" : "2");
        pauseBusinessParams.put("media_url", mediaUrl);
        pauseBusinessParams.put("play_time", "" + playTime);
        // Replaces the video_duration copied from the params with the duration argument.
        pauseBusinessParams.put("video_duration", "" + duration);
        pauseBusinessParams.put("avg_play_speed", "" + avgPlaySpeed);
        String trackPageName = videoTrackParams.getPageName();
        // Event page names always start with "page_" or "Page_". Example: "Detail" becomes
        // "page_Detail" and the event "page_Detail_icbumedia_suspend".
        if (!trackPageName.startsWith("page_") && !trackPageName.startsWith("Page_")) {
            trackPageName = "page_" + trackPageName;
        }
        String eventName = trackPageName + "_icbumedia_suspend";
        // step
        pauseBusinessParams.put("step", String.valueOf(BusinessTrackInterface.getInstance().getStep()));
        // unixTimestamp
        pauseBusinessParams.put("unixTimestamp", "" + System.currentTimeMillis());
        // Common arguments are merged after step and timestamp and override those keys. pageName
        // and spm-cnt are put afterwards, so they keep the values set here.
        HashMap<String, String> commonArgs = BusinessTrackInterface.getInstance().getCommonArgs();
        if (commonArgs != null && !commonArgs.isEmpty()) {
            pauseBusinessParams.putAll(commonArgs);
        }
        // pageName
        pauseBusinessParams.put("pageName", videoTrackParams.getPageName());
        // spm-cnt
        pauseBusinessParams.put("spm-cnt", TrackUtils.buildPageSpm(new UTPageTrackInfo(trackPageName)));

        // The map carries the unprefixed pageName, while the event is filed under the prefixed
        // page name.
        BusinessTrackInterface.getInstance().trackCustomEvent(trackPageName, eventName, new TrackMap(pauseBusinessParams));
        Logger5.debug(TAG, "trackVideoPause pageName=" + videoTrackParams.getPageName());
    }
}

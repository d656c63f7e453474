/*
 * Sends LoadMsgResource events for loading resources of IM messages and supplies chat page
 * tracking info. Each event carries the user id, load type, timing, URLs, a result code, and the
 * current thumbnail, preload and network flags. The loadMsgResource methods first ask shouldTrack,
 * which reads the last outcome and time cached per message id, then record the new outcome with
 * cacheTrackInfo. Repeats of the same outcome for a message within 10 seconds are therefore
 * dropped. The two file preview/download methods send without this check but still write to the
 * same cache, and clear empties it.
 */
package com.alibaba.hermes.im.util;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.text.TextUtils;
import android.util.LruCache;

import androidx.annotation.NonNull;

import com.alibaba.hermes.im.conversation.ChatPerformanceManager;
import com.alibaba.intl.android.picture.ImageLoaderRuntime;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.util.ImChannelHelper;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImNetworkUtil;

public class ImTrackUtils {

    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_THUMBNAIL = "thumbnail";
    public static final String TYPE_ORIGIN_IMAGE = "originImage";
    public static final String TYPE_VIDEO_THUMBNAIL = "videoThumbnail";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_REPLY_THUMBNAIL = "replyThumbnail";
    public static final String TYPE_VIDEOREPLY_THUMBNAIL = "videoReplyThumbnail";
    public static final String TYPE_FILE_PREVIEW = "FilePreview";
    public static final String TYPE_FILE_DOWNLOAD = "FileDownload";


    public static final int LOAD_SUCCESS = 0;//加载图片等资源成功
    public static final int LOAD_OTHER_ERROR = 4;//加载图片等资源出错——未知原因
    public static final int LOAD_IM_EMPTY = 1001;//imMsg内容为空（为null，或content为空，或者metaData中无图片相关内容）
    public static final int LOAD_CARD_PARSE_ERROR = 2001;//card格式解析错误，参数缺失
    public static final int LOAD_FILE_PARSE_ERROR = 2002;//file类型解析错误，参数缺失
    public static final int LOAD_OSS_DOWNLOAD_ERROR = 2003;//oss下载失败
    public static final int LOAD_THUMBNAIL_EMPTY = 2004;//缩略图为空导致错误

    private static final String TAG = "ImTrackUtils";
    /**
     * Holds up to 1000 message ids with their last tracked time and outcome. Beyond that the least
     * recently used entry is evicted, and that message is then treated as unseen.
     */
    private static final LruCache<String, TrackInfo> trackInfoMap = new LruCache<>(1000);

    /**
     * LruCache rejects null keys, so a null id is not recorded; a new entry replaces any earlier
     * one for the same id.
     */
    private static void cacheTrackInfo(String messageId, boolean isSuccess) {
        TrackInfo trackInfo = new TrackInfo(System.currentTimeMillis(), isSuccess);
        if (messageId != null) {
            trackInfoMap.put(messageId, trackInfo);
        }
    }

    /**
     * After eviction, the next event for any message passes shouldTrack.
     */
    public static void clear() {
        trackInfoMap.evictAll();
    }

    /**
     * Sent without consulting shouldTrack. nodeId joins originUrl and ossKey with a comma, and
     * errorDescription fills both errorDescription and errorMsg.
     */
    public static void filePreAndDownloadErrorTrack(String abTest, String originUrl, String ossKey, String messageId, String url, long costTime, String FileType, String errorDescription) {
        TrackMap trackMap = new TrackMap("success", "false")
                .addMap("userId", MemberInterface.getInstance().getUserId())
                .addMap("type", abTest)
                .addMap("nodeId", originUrl + "," + ossKey)
                .addMap("messageId", messageId)
                .addMap("url", url)
                .addMap("costTime", costTime)
                .addMap("FileType", FileType)
                .addMap("errorDescription", errorDescription)
                .addMap("followRedirects", ImageLoaderRuntime.getFollowRedirects())
                .addMap("errorMsg", errorDescription)
                .addMap("enableWebp", ChatPerformanceManager.getInstance().isEnableThumbnailWebp())
                .addMap("openThumbnailPreload", isOpenThumbnailPreload())
                .addMap("isReachable", ImNetworkUtil.isNetworkConnected());

        MonitorTrackInterface.getInstance().sendCustomEvent("LoadMsgResource", trackMap);
        ImTrackUtils.cacheTrackInfo(messageId, true);
    }

    /**
     * The same fields as the error variant without the error text, with result fixed to
     * LOAD_SUCCESS.
     */
    public static void filePreAndDownloadSuccessTrack(String abTest, String originUrl, String ossKey, String messageId, String url, long costTime, String FileType) {
        TrackMap trackMap = new TrackMap("success", "true")
                .addMap("userId", MemberInterface.getInstance().getUserId())
                .addMap("type", abTest)
                .addMap("nodeId", originUrl + "," + ossKey)
                .addMap("messageId", messageId)
                .addMap("url", url)
                .addMap("costTime", costTime)
                .addMap("FileType", FileType)
                .addMap("followRedirects", ImageLoaderRuntime.getFollowRedirects())
                .addMap("result", LOAD_SUCCESS)
                .addMap("enableWebp", ChatPerformanceManager.getInstance().isEnableThumbnailWebp())
                .addMap("openThumbnailPreload", isOpenThumbnailPreload())
                .addMap("isReachable", ImNetworkUtil.isNetworkConnected());

        MonitorTrackInterface.getInstance().sendCustomEvent("LoadMsgResource", trackMap);
        ImTrackUtils.cacheTrackInfo(messageId, true);
    }


    /**
     * Any content type other than 4, 60 or 62 is labelled as a file.
     */
    public static String getLoadType(long contentType) {
        if (contentType == 4) {
            return ImTrackUtils.TYPE_AUDIO;
        } else if (contentType == 60) {
            return ImTrackUtils.TYPE_IMAGE;
        } else if (contentType == 62) {
            return ImTrackUtils.TYPE_VIDEO;
        } else {
            return ImTrackUtils.TYPE_FILE;
        }
    }

    /**
     * Never returns null. A context that is not a ParentBaseActivity, or one without page info,
     * gets a new "Chat" page with Behavix disabled.
     */
    @NonNull
    public static PageTrackInfo getPageInfoInChat(Context cxt) {
        PageTrackInfo pageTrackInfo = null;
        if (cxt instanceof ParentBaseActivity) {
           pageTrackInfo = ((ParentBaseActivity) cxt).getPageInfo();
        }
        if (pageTrackInfo == null) {
            pageTrackInfo =  new PageTrackInfo("Chat");
            pageTrackInfo.setEnableBehavix(false);
        }

        return pageTrackInfo;
    }

    /**
     * True only when both the chat preload and the thumbnail preload switches are on.
     */
    private static boolean isOpenThumbnailPreload() {
        return ChatPerformanceManager.getInstance().isOpenChatPreLoad() && ChatPerformanceManager.getInstance().isOpenThumbnailPreLoad();
    }

    /**
     * The debug log is written before deduplication, so suppressed events still appear there.
     * message must not be null, and size is sent in its string form, e.g. 1.5 becomes "1.5".
     */
    public static void loadMsgResourceErrorTrack(int result, ImMessage message, String abTest, long costTime, double size, String url, String locationUrl, String errMsg) {
        if (ImLog.debug()) {
            ImLog.eMsg(TAG, "loadMsgResourceErrorTrack. costTime=" + costTime
                    + ",errMsg=" + errMsg +
                    ",url=" + url);
        }

        // Treated as a failure for deduplication, so the event is skipped only if this message's
        // last tracked failure was at most 10 seconds ago.
        if (!shouldTrack(message.getId(), false)) {
            return;
        }

        // The channel name is read fresh for each event.
        String mChannel = ImChannelHelper.getInstance().getChannelName();
        TrackMap trackMap = new TrackMap("success", "false")
                .addMap("userId", MemberInterface.getInstance().getUserId())
                .addMap("type", abTest)
                .addMap("imChannel", mChannel)
                .addMap("messageId", message.getId())
                .addMap("costTime", costTime)
                .addMap("size", String.valueOf(size))
                .addMap("errorMsg", errMsg)
                .addMap("url", url)
                .addMap("locationUrl", locationUrl)
                .addMap("followRedirects", ImageLoaderRuntime.getFollowRedirects())
                .addMap("result", result)
                .addMap("enableWebp", ChatPerformanceManager.getInstance().isEnableThumbnailWebp())
                .addMap("openThumbnailPreload", isOpenThumbnailPreload())
                .addMap("isReachable", ImNetworkUtil.isNetworkConnected());
        // senderId is added only when the message has an author.
        ImUser imUser = message.getAuthor();
        if (imUser != null) {
            trackMap.addMap("senderId", imUser.getAliId());
        }

        MonitorTrackInterface.getInstance().sendCustomEvent("LoadMsgResource", trackMap);
        ImTrackUtils.cacheTrackInfo(message.getId(), false);
    }

    /**
     * Unlike the eight-argument overload, cache is true when locationUrl is non-empty, and fileKey
     * is sent as fileId.
     */
    public static void loadMsgResourceTrack(boolean success,int result, ImMessage message, String abTest,long costTime,long size, String url, String locationUrl, String fileKey) {
        if (ImLog.debug()) {
            ImLog.dMsg(TAG, "loadMsgResourceTrack. success=" + success
                    + ",costTime=" + costTime
                    + ",type=" + abTest);
        }

        if (!shouldTrack(message.getId(), success)) {
            return;
        }

        String mChannel = ImChannelHelper.getInstance().getChannelName();
        TrackMap trackMap = new TrackMap("success", String.valueOf(success))
                .addMap("userId", MemberInterface.getInstance().getUserId())
                .addMap("type", abTest)
                .addMap("imChannel", mChannel)
                .addMap("messageId", message.getId())
                .addMap("costTime", costTime)
                .addMap("size", size)
                .addMap("url", url)
                .addMap("locationUrl", locationUrl)
                .addMap("followRedirects", ImageLoaderRuntime.getFollowRedirects())
                .addMap("result", result)
                .addMap("cache", !TextUtils.isEmpty(locationUrl))
                .addMap("enableWebp", ChatPerformanceManager.getInstance().isEnableThumbnailWebp())
                .addMap("openThumbnailPreload", isOpenThumbnailPreload())
                .addMap("isReachable", ImNetworkUtil.isNetworkConnected())
                .addMap("fileId", fileKey);
        ImUser imUser = message.getAuthor();
        if (imUser != null) {
            trackMap.addMap("senderId", imUser.getAliId());
        }

        MonitorTrackInterface.getInstance().sendCustomEvent("LoadMsgResource", trackMap);
        ImTrackUtils.cacheTrackInfo(message.getId(), success);
    }

    /**
     * Allows an event when the id is unseen, when more than 10 seconds have passed since the last
     * tracked event, or when the outcome differs. Example: after a success at t, a success at t+5s
     * is dropped, a failure at t+5s is sent, and a success at t+11s is sent.
     */
    private static boolean shouldTrack(String messageId, boolean isSuccess) {
        TrackInfo trackInfo = trackInfoMap.get(messageId);
        if (trackInfo == null) {
            return true;
        }

        return System.currentTimeMillis() - trackInfo.lastTrackTime > 10 * 1000 || isSuccess != trackInfo.isSuccess;
    }


    /**
     * Always reports cache as false and sends no fileId.
     */
    public static void loadMsgResourceTrack(boolean success,int result, ImMessage message, String abTest,long costTime,long size, String url, String locationUrl) {
        if (ImLog.debug()) {
            ImLog.dMsg(TAG, "loadMsgResourceTrack. success=" + success
                    + ",costTime=" + costTime
                    + ",type=" + abTest);
        }

        if (!shouldTrack(message.getId(), success)) {
            return;
        }

        String mChannel = ImChannelHelper.getInstance().getChannelName();
        TrackMap trackMap = new TrackMap("success", String.valueOf(success))
                .addMap("userId", MemberInterface.getInstance().getUserId())
                .addMap("type", abTest)
                .addMap("imChannel", mChannel)
                .addMap("messageId", message.getId())
                .addMap("costTime", costTime)
                .addMap("size", size)
                .addMap("url", url)
                .addMap("locationUrl", locationUrl)
                .addMap("followRedirects", ImageLoaderRuntime.getFollowRedirects())
                .addMap("result", result)
                .addMap("cache", false)
                .addMap("enableWebp", ChatPerformanceManager.getInstance().isEnableThumbnailWebp())
                .addMap("openThumbnailPreload", isOpenThumbnailPreload())
                .addMap("isReachable", ImNetworkUtil.isNetworkConnected());
        ImUser imUser = message.getAuthor();
        if (imUser != null) {
            trackMap.addMap("senderId", imUser.getAliId());
        }

        MonitorTrackInterface.getInstance().sendCustomEvent("LoadMsgResource", trackMap);
        ImTrackUtils.cacheTrackInfo(message.getId(), success);
    }

    /**
     * Cache entry holding the epoch-millisecond time of the last tracked event and whether it
     * succeeded.
     */
    public static class TrackInfo {
        public long lastTrackTime;
        public boolean isSuccess;

        public TrackInfo(long lastTrackTime, boolean isSuccess) {
            this.lastTrackTime = lastTrackTime;
            this.isSuccess = isSuccess;
        }
    }
}

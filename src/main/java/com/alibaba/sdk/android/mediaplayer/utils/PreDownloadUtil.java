/*
 * Pre-downloads the opening part of videos into the player's local HTTP proxy cache, and answers
 * later questions about what is cached. Every public preload entry point first hands off to
 * PreDownloadV2Util when AliyunConfigUtil.canUseAliyunPlayer() is true. Otherwise it posts its
 * work to one background HandlerThread, and the chains (by video id, by URL, by JSON) all end in
 * preLoadImp. preLoadImp picks a resource, checks the caches, builds the request URL, records the
 * video with putCache, registers a finish listener and submits the request to PreDownloadManager's
 * HTTP cache client. Static maps keep each submitted Future by video id and each pre-download
 * URL's proxy URL. Two sets track URL probes that are running or have failed, and the cancel
 * methods use these maps and the records that putCache stored.
 */
package com.alibaba.sdk.android.mediaplayer.utils;

import android.alibaba.support.analytics.UTPageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.UTBaseContext;
import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.model.TrackPageInfo;
import android.app.Activity;
import android.content.Context;
import android.nirvana.core.async.TaskFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.mediaplayer.model.DoveUrlInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoResource;
import com.taobao.mediaplay.IPreDownloadListener;
import com.taobao.mediaplay.MediaPlayControlContext;
import com.taobao.orange.OrangeConfig;
import com.taobao.taobaoavsdk.cache.PlayerEnvironment;
import com.taobao.taobaoavsdk.cache.PreDownloadManager;
import com.taobao.taobaoavsdk.cache.library.HttpProxyCacheServer;
import com.taobao.taobaoavsdk.cache.library.StorageUtils;
import com.taobao.taobaoavsdk.util.AndroidUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import unnamed.HttpStrategyUtils;
import unnamed.Logger5;
import unnamed.PreDownloadCacheManager;
import unnamed.PreDownloadListenerManager;

/**
 * 视频预下载逻辑工具类
 */
public class PreDownloadUtil {

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = PreDownloadUtil.class.getSimpleName() + ".AliSourcingMedia";

    /**
     * 默认预下载大小，单位是字节，目标 1M
     */
    public static final int DEFAULT_PRE_DOWNLOAD_SIZE = 1024 * 1024;

    /**
     * Future of the last pre-download request submitted for each video id. Access is synchronized
     * on the map itself. A second request for the same id replaces the first entry. preLoadAfter
     * prunes finished entries and cancelPreloadTask reads them.
     */
    private static final HashMap<String, Future<?>> mFutureHashMap = new HashMap<>();
    /**
     * Maps the pre-download URL to its proxy URL, synchronized on itself. The key is
     * preDownloadUrl as preLoadImp holds it at submission, which for a non-https URL with an
     * HTTP-DNS IP already carries the videoCacheId and cdnIp parameters.
     */
    private static final HashMap<String, String> mUrlMap = new HashMap<>();

    /**
     * Video URLs whose moov probe is running. It is read on the handler thread and cleared from
     * the task callbacks, hence the copy-on-write set.
     */
    private static final CopyOnWriteArraySet<String> mPreLoadingByVideoUrlSet = new CopyOnWriteArraySet<>();
    /**
     * Video URLs whose moov probe still failed after all retries. The field is private, and this
     * class only ever adds to it, so such a URL is skipped by preLoadByVideoUrl for the life of
     * the process.
     */
    private static final CopyOnWriteArraySet<String> mRetryFailVideoUrlSet = new CopyOnWriteArraySet<>();

    /**
     * 所有缓存信息的字段名
     */
    public static final String CACHE_INFO_KEY_URL = "url";
    /**
     * 码率
     */
    public static final String CACHE_INFO_KEY_BITRATE = "bitrate";
    /**
     * 视频长度
     */
    public static final String CACHE_INFO_KEY_LENGTH = "length";
    /**
     * videoCacheId
     */
    public static final String CACHE_INFO_KEY_CACHE_KEY = "cacheKey";
    /**
     * 编码类型
     */
    public static final String CACHE_INFO_KEY_ENCODE_TYPE = "encodeType";
    /**
     * 缓存时间戳, ms
     */
    public static final String CACHE_INFO_KEY_CACHE_TIME = "cacheTime";

    /**
     * Single background thread shared by all posted preload and cancel work. Posted jobs run one
     * at a time in posting order.
     */
    private static final HandlerThread mHandlerThread;
    /**
     * Handler bound to the thread's looper. Every mHandler.post in this class goes through it.
     */
    private static final Handler mHandler;

    static {
        // Created and started once during class initialisation, so the handler has a running
        // looper before any static method can post to it.
        mHandlerThread = new HandlerThread("VideoPreDownload");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * 判断是否已经有缓存
     *
     * @param context
     * @param videoId video id, MediaPlayControlContext.videoId
     * @return
     */
    public static boolean hasCache(Context context, String videoId) {
        // A null context or video id counts as not cached.
        if (null == context || null == videoId) {
            return false;
        }
        // 之前预下载过，判断缓存cacheKey是否可用
        if (PreDownloadCacheManager.getInstance().hasCacheInfo(videoId)) {
            // Uses the record that putCache stored. Without both its url and its cacheKey, the
            // file lookup below cannot be built, so the answer is false.
            Map<String, String> videoInfo = PreDownloadCacheManager.getInstance().getCacheInfo(videoId);
            String url = videoInfo.get(CACHE_INFO_KEY_URL);
            if (null == url) {
                return false;
            }
            String cacheKey = videoInfo.get(CACHE_INFO_KEY_CACHE_KEY);
            if (null == cacheKey) {
                return false;
            }


            // Delegates to the four-argument check, so the 30-second freshness rule applies here
            // too.
            return hasCache(context, videoId, url, cacheKey);
        }
        return false;
    }

    /**
     * 判断是否有缓存
     *
     * @param context
     * @param videoId video id, MediaPlayControlContext.videoId
     * @param url     视频URL
     * @param vid     videoCacheId
     * @return
     */
    public static boolean hasCache(Context context, String videoId, String url, String vid) {
        // Any null argument means not cached.
        if (null == context || null == videoId || null == url || null == vid) {
            return false;
        }
        // A real partial or complete file in the proxy cache answers true at once.
        boolean hasCacheFile = hasCacheFile(context, videoId, url, vid);
        if (hasCacheFile) {
            return hasCacheFile;
        }
        // 之前预下载过，判断缓存cacheKey是否可用
        if (PreDownloadCacheManager.getInstance().hasCacheInfo(videoId)) {
            Map<String, String> videoInfo = PreDownloadCacheManager.getInstance().getCacheInfo(videoId);
            String cacheTimeStr = videoInfo.get(CACHE_INFO_KEY_CACHE_TIME);
            if (null == cacheTimeStr) {
                return hasCacheFile;
            }
            try {
                // Age of the record in ms. For example, stored 12,000 ms ago gives 12000 < 30000,
                // which is true; stored 45,000 ms ago gives false.
                long cacheTime = System.currentTimeMillis() - Long.parseLong(cacheTimeStr);
                Logger5.debug(TAG, "cacheTime=" + cacheTime);
                // 30秒以内认为有效
                return cacheTime < 30 * 1000;
            } catch (Exception e) {
                // An unparsable timestamp is logged and the method falls through to false.
                Logger5.exception(TAG, e.getMessage(), e);
            }
        }
        return hasCacheFile;
    }

    /**
     * Whether the file of a video pre-downloaded earlier is cached, looked up by its recorded url
     * and cache key; false without a record.
     */
    public static boolean hasCacheFile(Context context, String videoId) {
        // No video id or no stored record means false. A record missing url or cacheKey also ends
        // as false through the null checks of the four-argument overload.
        Map<String, String> videoInfo = null == videoId ? null : PreDownloadCacheManager.getInstance().getCacheInfo(videoId);
        if (null == videoInfo) {
            return false;
        }
        return hasCacheFile(context, videoId, videoInfo.get(CACHE_INFO_KEY_URL), videoInfo.get(CACHE_INFO_KEY_CACHE_KEY));
    }

    /**
     * 判断 播放器缓存loader是否有缓存
     *
     * @param context
     * @param videoId video id, MediaPlayControlContext.videoId
     * @param url     视频URL
     * @param vid     videoCacheId
     * @return
     */
    public static boolean hasCacheFile(Context context, String videoId, String url, String vid) {
        if (null == context || null == videoId || null == url || null == vid) {
            return false;
        }
        // Appends videoCacheId=<vid>, the same parameter preLoadImp adds to its requests, to the
        // URL. The proxy is then asked about that URL.
        StringBuilder requestUrl = new StringBuilder(256);
        requestUrl.append("videoCacheId").append("=").append(vid);
        final String tmpUrl = AndroidUtils.appendUri(url, requestUrl);
        HttpProxyCacheServer proxyCacheServer = PlayerEnvironment.getProxy(context.getApplicationContext());
        // True when the proxy reports either a partial hit or a completed cached file for the URL.
        return proxyCacheServer.isHitCache(tmpUrl) || proxyCacheServer.isCompleterHitCache(tmpUrl);
    }


    /**
     * Runs on the handler thread. It returns early when the video is already cached, else fetches
     * the video's resource JSON through MediaLibUtil in a TaskFactory job. On success the JSON
     * goes to preLoadByJson, which posts parsing and preLoad back onto the handler thread. A null
     * JSON or an early return never calls the listener.
     */
    private static void preLoadByVideoIdImp(final Context context, final String videoId, final int perloadSize, @Nullable final PreDownloadListener listener) {
        if (TextUtils.isEmpty(videoId) || null == context) {
            Logger5.error(TAG, "TextUtils.isEmpty(videoId) || null == context");
            return;
        }
        if (hasCache(context, videoId)) {
            return;
        }

        // The job is tied to the context only when the context is an Activity; otherwise null is
        // passed.
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        TaskFactory.forActivityJob(activity, () -> MediaLibUtil.queryVideoResources(videoId))
                .onSuccess(jsonString -> {
                    if (null == jsonString) {
                        Logger5.error(TAG, "preLoadByVideoId null == jsonString videoId=" + videoId);
                        return;
                    }
                    preLoadByJson(context, jsonString, perloadSize, listener);

                }).start();
    }

    /**
     * 预加载，如果已经有缓存，就不会再次预加载
     *
     * @param context         上下文
     * @param videoId         视频id
     * @param preDownloadSize 预下载的大小
     * @param listener        下载监听器
     */
    @Deprecated
    public static void preLoadByVideoId(final Context context, final String videoId, final int preDownloadSize, @Nullable final PreDownloadListener listener) {
        // The V2 path takes no context. Neither the handler nor this class's state is involved.
        if (AliyunConfigUtil.canUseAliyunPlayer()) {
            PreDownloadV2Util.preLoadByVideoId(videoId, preDownloadSize, listener);
            return;
        }
        // Posting lets the caller return at once and keeps preloads ordered with cancels posted to
        // the same thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                preLoadByVideoIdImp(context, videoId, preDownloadSize, listener);
            }
        });
    }

    @Deprecated
    public static void preLoadByVideoId(final Context context, final String videoId, @Nullable final PreDownloadListener listener) {
        if (AliyunConfigUtil.canUseAliyunPlayer()) {
            PreDownloadV2Util.preLoadByVideoId(videoId, listener);
            return;
        }
        // -2 tells preLoadImp to size the download from the resource's bitrate.
        preLoadByVideoId(context, videoId, -2, listener);
    }

    /**
     * Runs on the handler thread and accepts only URLs starting with "http". It builds a
     * DoveVideoInfo from the URL, then probes whether the file's moov box can be located before
     * preloading. Only the first resource is used for the cache check.
     */
    private static void preLoadByVideoUrlImp(final Context context, final String videoUrl, final int perloadSize, @Nullable final PreDownloadListener listener) {
        if (null == context || TextUtils.isEmpty(videoUrl) || !videoUrl.startsWith("http")) {
            Logger5.debug(TAG, "null == context or videoUrl disable return videoUrl=" + videoUrl);
            return;
        }
        Logger5.debug(TAG, "preLoadByVideoUrl videoUrl=" + videoUrl);
        final DoveVideoInfo doveVideoInfo = MediaLibUtil.generationDoveVideoInfoByVideoUrl(videoUrl);
        if (null == doveVideoInfo.resources || doveVideoInfo.resources.isEmpty()) {
            Logger5.info(TAG, "preLoadByVideoUrl doveVideoInfo.resources is null return");
            return;
        }
        DoveVideoResource doveVideoResource = doveVideoInfo.resources.get(0);
        if (hasCache(context, doveVideoInfo.getVideoId(), doveVideoResource.video_url, doveVideoResource.cacheKey)) {
            Logger5.info(TAG, "preLoadByVideoUrl hasCache return");
            return;
        }
        // A URL that exhausted its probe retries is not probed again.
        if (mRetryFailVideoUrlSet.contains(videoUrl)) {
            Logger5.info(TAG, "retryFail return videoUrl=" + videoUrl);
            return;
        }
        // A probe for the same URL is already running; its callback will preload.
        if (mPreLoadingByVideoUrlSet.contains(videoUrl)) {
            Logger5.debug(TAG, "is preLoading return videoUrl=" + videoUrl);
            return;
        }
        // Marked in-flight before the job starts, so repeat calls during the probe stop at the
        // check above.
        mPreLoadingByVideoUrlSet.add(videoUrl);
        // Weak reference, so a long probe does not keep the context alive. If the context is
        // collected, the preload is dropped.
        final WeakReference<Context> contextRef = new WeakReference<Context>(context);
        // 执行播放地址测速任务
        TaskFactory.forJob(() -> {
            DoveUrlInfo videoInfo = null;
            int retryCount = 0;
            // Probes at most four times. For example, failures at retryCount 0, 1 and 2 each
            // increment the count (to 1, 2, 3, all <= 3) and sleep 3 s. A fourth failure makes it
            // 4 > 3, adds the URL to the failed set and stops. That is 9 s of sleeping in the
            // worst case.
            while (true) {
                videoInfo = MediaLibUtil.getVideoUrlInfo(videoUrl);
                if (videoInfo.hasMoov) {
                    Logger5.debug(TAG, "preLoadByVideoUrl urlPreloadEnable=true url=" + videoUrl);
                    break;
                }
                Logger5.debug(TAG, "preLoadByVideoUrl retryCount=" + retryCount + " url=" + videoUrl);
                boolean needRetry = ++retryCount <= 3;
                if (!needRetry) {
                    mRetryFailVideoUrlSet.add(videoUrl);
                    break;
                }
                // Sleeps on the task's worker thread, not on the handler thread.
                Thread.sleep(3000);
            }
            return videoInfo;
        }).onSuccess(videoInfo -> {
            Context tmpContext = contextRef.get();
            // Preloads only when a moov was found and the context is still alive. Either way the
            // in-flight mark is cleared below.
            if (videoInfo.hasMoov && null != tmpContext) {
                // With moov at the end, the whole contentLength is requested so the index is
                // cached. preLoadImp still raises any size below 1 MB to 1 MB.
                if (videoInfo.moovAtEnd) {
                    preLoad(tmpContext, doveVideoInfo, (int) videoInfo.contentLength, listener);
                } else {
                    preLoad(tmpContext, doveVideoInfo, perloadSize, listener);
                }
            }
            mPreLoadingByVideoUrlSet.remove(videoUrl);
            Logger5.debug(TAG, "videoInfo=" + videoInfo + " url=" + videoUrl);
        }).onError(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception e) {
                // Clears the in-flight mark on failure too, so a later call can probe the URL
                // again.
                mPreLoadingByVideoUrlSet.remove(videoUrl);
            }

        }).execute();
    }

    /**
     * 优化PerLoad方案
     *
     * @param context         上下文
     * @param videoUrl        视频地址
     * @param preDownloadSize 预下载的大小
     * @param listener        下载监听器
     */
    @Deprecated
    public static void preLoadByVideoUrl(final Context context, final String videoUrl, final int preDownloadSize, @Nullable final PreDownloadListener listener) {
        // With the Aliyun player usable, V2 handles the URL without a context.
        if (AliyunConfigUtil.canUseAliyunPlayer()) {
            PreDownloadV2Util.preLoadByVideoUrl(videoUrl, preDownloadSize, listener);
            return;
        }
        // Posted so that URL preloads are serialized with the other preload and cancel work.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                preLoadByVideoUrlImp(context, videoUrl, preDownloadSize, listener);
            }
        });
    }

    @Deprecated
    public static void preLoadByVideoUrl(final Context context, final String videoUrl, @Nullable final PreDownloadListener listener) {
        if (AliyunConfigUtil.canUseAliyunPlayer()) {
            PreDownloadV2Util.preLoadByVideoUrl(videoUrl, listener);
            return;
        }
        // -2 means the size is estimated from bitrate in preLoadImp.
        preLoadByVideoUrl(context, videoUrl, -2, listener);
    }


    /**
     * 预加载，如果已经有缓存，就不会再次预加载
     *
     * @param context
     * @param json    JSON String, 请求 阿里视频资源系统的数据
     */
    public static void preLoadByJson(final Context context, final String json, final int perloadSize, @Nullable final PreDownloadListener listener) {
        // V2 receives the raw JSON string and does its own parsing.
        if (AliyunConfigUtil.canUseAliyunPlayer()) {
            PreDownloadV2Util.preLoadByJson(json, perloadSize, listener);
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the handler thread; an empty JSON or null context logs and stops
                // without calling the listener.
                if (TextUtils.isEmpty(json) || null == context) {
                    Logger5.error(TAG, "TextUtils.isEmpty(json)||null==context");
                    return;
                }

                DoveVideoInfo doveVideoInfo = null;
                try {
                    // A parse failure leaves doveVideoInfo null. preLoad then posts preLoadImp,
                    // which returns on the null check.
                    doveVideoInfo = JSON.parseObject(json, DoveVideoInfo.class);
                } catch (Exception e) {
                    Logger5.exception(TAG, e.getMessage(), e);
                }

                // preLoad posts again, so preLoadImp runs in a later handler message, after any
                // work already queued.
                preLoad(context, doveVideoInfo, perloadSize, listener);
            }
        });
    }

    public static void preLoadByJson(final Context context, final String json, @Nullable final PreDownloadListener listener) {
        if (AliyunConfigUtil.canUseAliyunPlayer()) {
            PreDownloadV2Util.preLoadByJson(json, listener);
            return;
        }
        // -2 selects bitrate-based sizing in preLoadImp.
        preLoadByJson(context, json, -2, listener);
    }


    /**
     * 预下载
     *
     * @param context
     * @param doveVideoInfo
     * @param perloadSize
     */
    public static void preLoad(final Context context, final DoveVideoInfo doveVideoInfo, final int perloadSize, @Nullable final PreDownloadListener listener) {
        // Delegates to V2 without a context when the Aliyun player is usable.
        if (AliyunConfigUtil.canUseAliyunPlayer()) {
            PreDownloadV2Util.preLoad(doveVideoInfo, perloadSize, listener);
            return;
        }
        // All native-path preloads reach preLoadImp through this post.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                preLoadImp(context, doveVideoInfo, perloadSize, listener);
            }
        });
    }

    public static void preLoad(final Context context, final DoveVideoInfo doveVideoInfo, @Nullable final PreDownloadListener listener) {
        // Chooses a path. With resources present, it preloads directly with bitrate sizing.
        // Without them, it fetches the resources by id first.
        if (AliyunConfigUtil.canUseAliyunPlayer()) {
            PreDownloadV2Util.preLoad(doveVideoInfo, listener);
            return;
        }
        if (null == context || null == doveVideoInfo) {
            Logger5.info(TAG, "preLoad null == context || null == doveVideoInfo");
            return;
        }
        if (null != doveVideoInfo.resources && !doveVideoInfo.resources.isEmpty()) {
            preLoad(context, doveVideoInfo, -2, listener);
        } else {
            // The id falls back to realVideoId; preLoadImp uses the same fallback.
            String videoId = doveVideoInfo.id;
            if (null == videoId) {
                videoId = doveVideoInfo.realVideoId;
            }
            preLoadByVideoId(context, videoId, listener);
        }
    }

    /**
     * Core preload, always running on the handler thread. It checks inputs and the remote switch,
     * picks a resource, skips already cached videos and computes the byte target. It then builds
     * the request URL, checks the proxy cache and submits the request. The request is submitted
     * only after the record and the listener are in place.
     */
    private static void preLoadImp(final Context context, final DoveVideoInfo doveVideoInfo, final int perloadSize, @Nullable final PreDownloadListener listener) {
        if (null == context || null == doveVideoInfo ||
                null == doveVideoInfo.resources || doveVideoInfo.resources.isEmpty()) {
            Logger5.info(TAG, "preLoad null == context || null == doveVideoInfo || null == doveVideoInfo.resources || doveVideoInfo.resources.isEmpty()");
            return;
        }
        Logger5.debug(TAG, "start preLoad id=" + doveVideoInfo.getVideoId());

        // 判断是否打开预下载的开关
        boolean enablePreLoad = AndroidUtils.parseBoolean(OrangeConfig.getInstance().getConfig(
                "DWInteractive", "enablePreload", "true"));
        if (!enablePreLoad) {
            Logger5.info(TAG, "preLoad !enablePreLoad");
            return;
        }
        // 选择匹配的视频质量
        DoveVideoResource pickedVideoResource = getTargetDoveVideoResource(context, doveVideoInfo);
        if (null == pickedVideoResource) {
            Logger5.error(TAG, "TextUtils.isEmpty(pickedUrl)");
            return;
        }
        String tmpUrl = pickedVideoResource.video_url;
        String videoCacheId = pickedVideoResource.cacheKey;
        int playableBytes = pickedVideoResource.playableBytes;
        long bitrate = pickedVideoResource.bitrate;
        long videoLength = pickedVideoResource.length;

        String videoId = doveVideoInfo.id;
        if (null == videoId) {
            videoId = doveVideoInfo.realVideoId;
        }

        // 判断是否有缓存，如果有缓存，就不会再次预下载了
        boolean hasCache = hasCache(context, videoId, tmpUrl, videoCacheId);
        if (hasCache) {
            // A file exists without a record, for example one cached by playback. The record is
            // written so that getCacheKeyByVideoId and similar lookups work.
            if (!PreDownloadCacheManager.getInstance().hasCacheInfo(videoId)) {
                // 有缓存，但是数据中心没有本地对数据中心的缓存，就进行相关的设置。
                putCache(videoId, pickedVideoResource);
            }
            Logger5.info(TAG, "preLoad hasCache return");
            return;
        }

        // -2：按码率估算；0：优先使用可播放字节数；-1：使用视频长度；其他：不小于默认大小
        if (perloadSize == -2 && bitrate > 0) {
            // Evaluated left to right, this is bitrate * 3 / 8 * 1024, that is bitrate * 384. For
            // example, bitrate 1000 gives 384,000 bytes. When bitrate is 0 or less, -2 falls into
            // the next branch and becomes 1 MB.
            videoLength = (long) (bitrate * 3.0f / 8.0f / 1024.0f * 1024.0f * 1024.0f);
        } else if (perloadSize != -1) {
            // Size 0 uses playableBytes only above 256 KB. For example, 300,000 is used as is,
            // while 200,000 falls to 1 MB.
            if (perloadSize == 0 && playableBytes > 256 * 1024) {
                videoLength = playableBytes;
            } else {
                // Any other size is raised to at least 1,048,576. For example, 500,000 becomes
                // 1,048,576 and 3,000,000 stays 3,000,000. With -1 the resource length is kept.
                videoLength = Math.max(perloadSize, DEFAULT_PRE_DOWNLOAD_SIZE);
            }
        }
        // 目标大小小于等于 0 时，默认 1M
        if (videoLength <= 0) {
            // Covers -1 with an unknown length and a bitrate estimate that rounds to 0.
            videoLength = DEFAULT_PRE_DOWNLOAD_SIZE;
        }
        // 需要预处理 http schema
        String preDownloadUrl = MediaLibUtil.preHandleVideoUrlSchema(tmpUrl);

        StringBuilder preDownloadUrlBuilder = new StringBuilder(256);
        try {
            //avsdk player vid 数据
            if (null != videoCacheId && !TextUtils.isEmpty(videoCacheId)) {
                preDownloadUrlBuilder.append("videoCacheId").append("=").append(videoCacheId);
            }

            //http dns 选路策略优化
            if (!preDownloadUrl.startsWith("https:")) {
                // A malformed URL throws here. The catch below logs it and leaves preDownloadUrl
                // as it was, with the builder holding at most videoCacheId.
                URL url = new URL(preDownloadUrl);
                String host = url.getHost();
                String ipByHttpDns = HttpStrategyUtils.getFirstIp(host);
                Logger5.debug(TAG, "host=" + host + " ipByHttpDns=" + ipByHttpDns);
                if (!TextUtils.isEmpty(ipByHttpDns)) {
                    if (preDownloadUrlBuilder.length() > 0) {
                        preDownloadUrlBuilder.append("&");
                    }
                    preDownloadUrlBuilder.append("cdnIp").append("=").append(ipByHttpDns);
                    // preDownloadUrl itself now carries the builder's parameters. This value is
                    // later the mUrlMap key and the URL given to addListener.
                    preDownloadUrl = AndroidUtils.appendUri(preDownloadUrl, preDownloadUrlBuilder);
                }
            }
        } catch (Exception ex) {
            Logger5.exception(TAG, ex.getMessage(), ex);
        }

        // Lookup URL without preLoad=true. It is used only for the two cache checks below.
        String requestUrl = AndroidUtils.appendUri(preDownloadUrl, preDownloadUrlBuilder);

        // 判断缓存文件是否有缓存整个视频文件
        String completeCachePath = PlayerEnvironment.getCompleteCachePath(context, requestUrl);
        // A complete cached file means there is nothing to download.
        if (!TextUtils.isEmpty(completeCachePath)) {
            return;
        }

        HttpProxyCacheServer proxyCacheServer = PlayerEnvironment.getProxy(context.getApplicationContext());
        // With the proxy cache unavailable, a request could not be stored, so the preload stops.
        if (!proxyCacheServer.isCacheAvaiable()) {
            Logger5.error(TAG, "!proxyCacheServer.isCacheAvaiable() preLoad fail");
            return;
        }
        // 判断缓存文件是否有缓存部分视频文件，部分文件的缓存不会做预下载
        boolean isHitCache = proxyCacheServer.isHitCache(requestUrl);
        // A partial hit is not extended by pre-download.
        if (isHitCache) {
            Logger5.info(TAG, "proxyCacheServer.isHitCache()");
            return;
        }

        // 请求添加 preLoad 参数标识使用预下载
        if (preDownloadUrlBuilder.length() > 0) {
            preDownloadUrlBuilder.append("&");
        }
        preDownloadUrlBuilder.append("preLoad").append("=").append("true");
        String url = AndroidUtils.appendUri(preDownloadUrl, preDownloadUrlBuilder);

        String userAgent = AndroidUtils.getUserAgent(context);
        // Routes the request through the local proxy server, which writes what it receives into
        // the cache.
        String preDownloadProxyUrl = proxyCacheServer.getProxyUrl(url);
        // The record is stored before submission, so hasCache's 30-second rule covers the download
        // while it runs. The listener is in place before the request starts.
        putCache(videoId, pickedVideoResource);
        addListener(context, videoCacheId, videoId, preDownloadUrl, listener);
        Logger5.debug(TAG, "cacheKey=" + videoCacheId);
        Logger5.debug(TAG, "preDownloadUrl=" + preDownloadUrl);
        Logger5.debug(TAG, "proxyUrl=" + preDownloadProxyUrl);
        // Recorded so getProxyUrlBySrcUrl can return the proxy URL for this pre-download URL.
        synchronized (mUrlMap) {
            mUrlMap.put(preDownloadUrl, preDownloadProxyUrl);
        }

        // The computed byte target is passed as an int.
        Future<?> future = PreDownloadManager.getHttpCacheClient().addHttpRequest(preDownloadProxyUrl, userAgent, (int) videoLength);
        synchronized (mFutureHashMap) {
            // Replaces any earlier Future for the same video id.
            mFutureHashMap.put(videoId, future);
        }
        // Prunes finished Futures after each submission.
        preLoadAfter();
    }

    /**
     * 保存预下载信息到缓存
     *
     * @param videoId
     * @param pickedVideoResource
     */
    public static void putCache(String videoId, DoveVideoResource pickedVideoResource) {
        // A record needs both url and cacheKey, because hasCache(context, videoId) rebuilds its
        // lookup from them.
        if (null == videoId || null == pickedVideoResource.video_url || null == pickedVideoResource.cacheKey) {
            return;
        }

        HashMap<String, String> videoInfo = new HashMap<>();
        videoInfo.put(CACHE_INFO_KEY_URL, pickedVideoResource.video_url);
        // Values are stored as strings and parsed back by getCacheVideoInfo. A null definition is
        // stored as the text "null".
        videoInfo.put(CACHE_INFO_KEY_BITRATE, "" + pickedVideoResource.bitrate);
        videoInfo.put(CACHE_INFO_KEY_LENGTH, "" + pickedVideoResource.length);
        videoInfo.put(CACHE_INFO_KEY_CACHE_KEY, "" + pickedVideoResource.cacheKey);
        videoInfo.put(CACHE_INFO_KEY_ENCODE_TYPE, "" + pickedVideoResource.definition);
        // 缓存时间戳
        videoInfo.put(CACHE_INFO_KEY_CACHE_TIME, "" + System.currentTimeMillis());
        PreDownloadCacheManager.getInstance().putCacheInfo(videoId, videoInfo);
    }

    /**
     * 通过 DoveVideoInfo 获取目标的 DoveVideoResource 对象
     *
     * @param context
     * @param doveVideoInfo
     * @return
     */
    private static DoveVideoResource getTargetDoveVideoResource(Context context, DoveVideoInfo doveVideoInfo) {
        // Builds a default play-control context with biz type "ICBU" and lets MediaPlayControlUtil
        // pick the URL and then the matching resource. Any exception is logged and returns null.
        if (null == context || null == doveVideoInfo) {
            return null;
        }
        try {
            String bizType = "ICBU";
            MediaPlayControlContext playControlContext = MediaPlayControlUtil.getDefaultMediaPlayControlContext(context, bizType, doveVideoInfo.getVideoId(), false);
            MediaPlayControlUtil playControlUtil = new MediaPlayControlUtil(playControlContext);
            playControlUtil.pickVideoUrl(doveVideoInfo);
            // An empty video URL after picking means no playable choice was found.
            if (TextUtils.isEmpty(playControlContext.getVideoUrl())) {
                Logger5.error(TAG, "TextUtils.isEmpty(playControlContext.getVideoUrl())");
                return null;
            }

            // 获取视频码率和视频长度
            DoveVideoResource pickedVideoResource = MediaPlayControlUtil.getDoveVideoResource(playControlContext, doveVideoInfo);
            if (pickedVideoResource == null || TextUtils.isEmpty(pickedVideoResource.video_url)) {
                Logger5.error(TAG, "TextUtils.isEmpty(pickedUrl)");
                return null;
            }
            return pickedVideoResource;
        } catch (Exception e) {
            Logger5.error(TAG, "getTargetDoveVideoResource,e=" + e);
        }
        return null;
    }

    /**
     * 提交预下载任务后调用，移除已结束的任务
     */
    private static void preLoadAfter() {
        // Only logs the request executor's queue length.
        ExecutorService executor = PreDownloadManager.getHttpCacheClient().getHttpRequestProcessor();
        if (executor instanceof ThreadPoolExecutor) {
            if (null != ((ThreadPoolExecutor) executor).getQueue()) {
                int listSize = ((ThreadPoolExecutor) executor).getQueue().size();
                Logger5.debug(TAG, "preDownload getQueue size=" + listSize);
            }
        }
        // Collects entries whose Future is null, done or cancelled, then removes them after the
        // scan. Entries with a null key are left.
        synchronized (mFutureHashMap) {
            ArrayList<String> removeViedoIdList = new ArrayList<>();
            Iterator<Entry<String, Future<?>>> iterator = mFutureHashMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, Future<?>> entry = iterator.next();
                Future<?> future = entry.getValue();
                if ((null == future || future.isDone() || future.isCancelled())
                        && null != entry.getKey()) {
                    removeViedoIdList.add(entry.getKey());
                }
            }
            for (String key : removeViedoIdList) {
                mFutureHashMap.remove(key);
            }
            Logger5.debug(TAG, "mFutureHashMap size=" + mFutureHashMap.size());
        }
    }

    /**
     * 添加预下载监听器，下载完成后，结果通过监听器进行返回，业务侧对接；
     *
     * @param context
     * @param cacheKey    下载资源缓存 key
     * @param videoId     下载视频的id
     * @param url         下载链接，原始的下载链接，不包括 {@link HttpProxyCacheServer#getProxyUrl(String)} 转换的链接
     * @param listener    下载完成后监听器，包含回调；
     */
    private static void addListener(Context context, final String cacheKey, final String videoId, final String url, final PreDownloadListener listener) {
        // Without a cache key no listener is registered, so the caller's listener is never called.
        if (null == cacheKey) {
            return;
        }

        UTPageTrackInfo utPageTrackInfo = null;
        // Tracking page name comes from the context when it is a UTBaseContext with a non-empty
        // page name; otherwise it is "Page_Video".
        if (context instanceof UTBaseContext) {
            TrackPageInfo trackPageInfo = ((UTBaseContext) context).getPageInfo();
            if (trackPageInfo != null && !TextUtils.isEmpty(trackPageInfo.getPageName())) {
                utPageTrackInfo = new UTPageTrackInfo(trackPageInfo.getPageName());
            }
        }
        if (null == utPageTrackInfo) {
            utPageTrackInfo = new UTPageTrackInfo("Page_Video");
        }

        final UTPageTrackInfo finalUtPageTrackInfo = utPageTrackInfo;
        // Registered by cache key and pre-download URL. onFinish reports the size to tracking,
        // calls the caller's listener with the current record and then unregisters itself.
        PreDownloadListenerManager.getInstance().addListener(cacheKey, url, new IPreDownloadListener() {

            @Override
            public void onStart(String cacheKey) {

            }

            @Override
            public void onFinish(int length) {
                // Bytes to MB. For example, 1,572,864 becomes 1.5, reported as "1.5000" by the
                // format below.
                float length2M = length / 1024f / 1024f;
                HashMap<String, String> param = new HashMap<>();
                param.put("videoId", videoId);
                param.put("catchSize", String.format(Locale.ENGLISH, "%.4f", length2M));
                BusinessTrackInterface.getInstance().onCustomEvent(finalUtPageTrackInfo, "video_pre_download", new TrackMap(param));
                Logger5.debug(TAG, "videoId=" + videoId + " preLoad onFinish length=" + length2M + "M");
                if (null != listener) {
                    Map<String, String> videoInfo = null;
                    // The record may be null if it was removed in the meantime, for example by
                    // cancelPreloadByVideoId.
                    videoInfo = PreDownloadCacheManager.getInstance().getCacheInfo(videoId);
                    listener.onFinish(videoId, videoInfo, length);
                }
                // 释放监听器
                PreDownloadListenerManager.getInstance().removeListener(cacheKey);
            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }


    /**
     * 预下载监听器，下载完成后，若是外部监听了，则会被回调；
     */
    public interface PreDownloadListener {

        /**
         * 预下载完成后的回调
         *
         * @param videoId   下载视频的id
         * @param videoInfo 下载视频的信息
         * @param length    下载的视频的长度
         */
        void onFinish(String videoId, Map<String, String> videoInfo, int length);
    }

    /**
     * 判断是否已经预缓存了
     *
     * @param context
     * @param videoId
     * @param url
     * @param cacheKey
     * @return
     */
    public static boolean hasCompleterCacheFile(Context context, String videoId, String url, String cacheKey) {
        // Unlike hasCacheFile, only a completed cached file counts; a partial hit returns false.
        if (context == null || videoId == null || url == null || cacheKey == null) {
            return false;
        }

        StringBuilder requestUrl = new StringBuilder(256);
        requestUrl.append("videoCacheId").append("=").append(cacheKey);
        final String tmpUrl = AndroidUtils.appendUri(url, requestUrl);
        HttpProxyCacheServer proxyCacheServer = PlayerEnvironment.getProxy(context.getApplicationContext());
        return proxyCacheServer.isCompleterHitCache(tmpUrl);
    }

    /**
     * 通过 videoId 获取预下载的缓存 key
     *
     * @param videoId
     * @return
     */
    public static String getCacheKeyByVideoId(String videoId) {
        // Reads the cacheKey from the record that putCache stored. There is no record for a video
        // that was never pre-downloaded or was cancelled.
        if (null == videoId) {
            return null;
        }
        Map<String, String> cacheInfo = PreDownloadCacheManager.getInstance().getCacheInfo(videoId);
        if (null == cacheInfo) {
            return null;
        }
        return cacheInfo.get(CACHE_INFO_KEY_CACHE_KEY);
    }

    /**
     * 通过原始的源地址获取预下载的 缓存服务端 地址
     *
     * @param videoUrl
     * @return
     */
    public static String getProxyUrlBySrcUrl(String videoUrl) {
        // The lookup succeeds only for the exact key used in preLoadImp, which may include
        // appended query parameters.
        if (null == videoUrl) {
            return null;
        }
        synchronized (mUrlMap) {
            return mUrlMap.get(videoUrl);
        }
    }

    /**
     * 通过 videoId 获取预下载的根据码率获取的对象
     *
     * @param videoId
     * @return
     */
    public static DoveVideoResource getCacheVideoInfo(Context context, String videoId) {
        // Rebuilds a resource from the stored record. A video with no record, or a record without
        // a URL, gives null.
        if (null == context || null == videoId
                || !PreDownloadCacheManager.getInstance().hasCacheInfo(videoId)) {
            return null;
        }
        Map<String, String> cacheInfo = PreDownloadCacheManager.getInstance().getCacheInfo(videoId);
        DoveVideoResource doveVideoResource = new DoveVideoResource();
        doveVideoResource.video_url = cacheInfo.get(CACHE_INFO_KEY_URL);
        if (null == doveVideoResource.video_url) {
            return null;
        }
        try {
            // Both values are parsed in one try block. An unparsable bitrate is logged and leaves
            // length unparsed too, while cacheKey and definition are still set below.
            String bitrate = cacheInfo.get(CACHE_INFO_KEY_BITRATE);
            if (!TextUtils.isEmpty(bitrate)) {
                doveVideoResource.bitrate = Long.parseLong(bitrate);
            }
            String length = cacheInfo.get(CACHE_INFO_KEY_LENGTH);
            if (!TextUtils.isEmpty(length)) {
                doveVideoResource.length = Long.parseLong(length);
            }

        } catch (Exception e) {
            Logger5.exception(TAG, e.getMessage(), e);
        }
        // Same key as CACHE_INFO_KEY_CACHE_KEY.
        doveVideoResource.cacheKey = cacheInfo.get("cacheKey");
        doveVideoResource.definition = cacheInfo.get(CACHE_INFO_KEY_ENCODE_TYPE);
        return doveVideoResource;
    }

    /**
     * 获取缓存的完整文件路径
     *
     * @param context
     * @param doveVideoInfo 视频信息
     * @return
     */
    public static String getCachePath(Context context, DoveVideoInfo doveVideoInfo) {
        // Picks the resource as preLoadImp does, then looks in the proxy's cache directory for a
        // readable, non-empty file named by its cacheKey. It falls back to the ".download" file
        // and returns null when neither exists.
        if (null == context || null == doveVideoInfo) {
            return null;
        }
        DoveVideoResource targetDoveVideoResource = getTargetDoveVideoResource(context, doveVideoInfo);
        if (null == targetDoveVideoResource) {
            Logger5.error(TAG, "TextUtils.isEmpty(pickedUrl)");
            return null;
        }
        String videoCacheId = targetDoveVideoResource.cacheKey;
        if (TextUtils.isEmpty(videoCacheId)) {
            return null;
        }
        File cacheDir = StorageUtils.getIndividualCacheDirectory(context);
        File cacheFile = new File(cacheDir, videoCacheId);
        if (cacheFile.exists() && cacheFile.canRead()) {
            if (cacheFile.length() > 0) {
                return cacheFile.getAbsolutePath();
            }
        }
        File cacheTempFile = new File(cacheDir, videoCacheId + ".download");
        if (cacheTempFile.exists() && cacheTempFile.canRead()) {
            if (cacheTempFile.length() > 0) {
                return cacheTempFile.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * 根据 videoId 取消所有的预下载任务，移除预下载任务缓存的相关信息
     *
     * @param videoId
     */
    public static void cancelPreloadByVideoId(final String videoId) {
        // Posted so it runs after preloads already queued on the handler. Inside, the cache key is
        // read before the record is removed, because getCacheKeyByVideoId needs that record.
        if (null == videoId) {
            return;
        }
        Logger5.debug(TAG, "cancelPreloadByVideoId videoId=" + videoId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                cancelPreloadTask(videoId);
                String cacheKey = getCacheKeyByVideoId(videoId);
                if (null != cacheKey) {
                    PreDownloadManager.cancel(SourcingBase.getInstance().getApplicationContext(), cacheKey);
                }
                // 移除存储的videoId缓存
                PreDownloadCacheManager.getInstance().removeCacheInfo(videoId);
                Logger5.debug(TAG, "cancelPreloadByVideoId finish");
            }
        });
    }

    /**
     * 根据 videoId 取消预下载任务，只移除任务，不移除预下载任务缓存的相关信息
     *
     * @param videoId
     */
    public static void cancelPreloadTask(String videoId) {
        // Runs on the caller's thread, not posted. The Future stays in mFutureHashMap until
        // preLoadAfter prunes it.
        if (null == videoId) {
            Logger5.debug(TAG, "cancelPreloadTask null == videoId");
            return;
        }
        Logger5.debug(TAG, "cancelPreloadTask videoId=" + videoId);
        Future<?> future;
        synchronized (mFutureHashMap) {
            future = mFutureHashMap.get(videoId);
        }
        if (null == future) {
            Logger5.warn(TAG, "cancelPreloadTask null == future");
            return;

        }
        if (future.isDone() || future.isCancelled()) {
            Logger5.warn(TAG, "cancelPreloadTask future.isDone() || future.isCancelled()");
            return;

        }
        // Cancels without interrupting, so a request already running is not stopped by this call.
        // A queued one will not start.
        future.cancel(false);
        // 遍历所有的异步任务 移除预下载多余的缓存任务
        ExecutorService executor = PreDownloadManager.getHttpCacheClient().getHttpRequestProcessor();
        if (executor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor tmpThreadPoolExecutor = (ThreadPoolExecutor) executor;
            if (null != tmpThreadPoolExecutor.getQueue()) {
                int listSize = tmpThreadPoolExecutor.getQueue().size();
                Logger5.debug(TAG, "cancelPreloadTask purge start size=" + listSize);
                // purge drops cancelled tasks from the executor's queue; the sizes before and
                // after are logged.
                tmpThreadPoolExecutor.purge();
                listSize = tmpThreadPoolExecutor.getQueue().size();
                Logger5.debug(TAG, "cancelPreloadTask purge end size=" + listSize);
            }
        }
    }

    /**
     * 取消所有的预下载任务
     */
    public static void cancelAllPreload() {
        // Posted so it runs after queued preloads. For each stored record it cancels the task,
        // cancels the download by cache key and removes the record, then clears the map returned
        // by getAllCacheInfo.
        Logger5.info(TAG, "cancelAllPreload");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Map<String, String>> preLoadCacheHashMap = PreDownloadCacheManager.getInstance().getAllCacheInfo();
                Iterator<Entry<String, Map<String, String>>> preLoadIterator = preLoadCacheHashMap.entrySet().iterator();
                while (preLoadIterator.hasNext()) {
                    Entry<String, Map<String, String>> preLoadEntry = preLoadIterator.next();
                    Map<String, String> videoInfo = preLoadEntry.getValue();
                    String cacheKey = videoInfo.get(CACHE_INFO_KEY_CACHE_KEY);
                    String videoId = preLoadEntry.getKey();
                    // Each video's task is cancelled before its record is removed, the same order
                    // cancelPreloadByVideoId uses.
                    cancelPreloadTask(videoId);
                    if (null != cacheKey) {
                        PreDownloadManager.cancel(SourcingBase.getInstance().getApplicationContext(), cacheKey);
                    }
                    // 移除存储的videoId缓存
                    PreDownloadCacheManager.getInstance().removeCacheInfo(videoId);
                }
                preLoadCacheHashMap.clear();
            }
        });
    }

}

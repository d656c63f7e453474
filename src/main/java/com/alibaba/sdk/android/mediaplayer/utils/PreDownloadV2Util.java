/*
 * Queues video pre-download work onto one shared background HandlerThread and turns it into a
 * PreloadTask for MediaLoaderV2 with a chosen preload duration. The input can be a JSON string, a
 * video ID, a direct URL or a DoveVideoInfo. The ID path first fetches resource JSON, the URL path
 * first probes the file until its moov atom is found, and the JSON, ID and URL paths then reach
 * the int form of preLoad, which posts preLoadImp. Two static sets shared by all callers keep one
 * URL from being probed twice at once and stop URLs that used up their retries from being probed
 * again. A listener, when given, hears only about completed preloads.
 */
package com.alibaba.sdk.android.mediaplayer.utils;

import android.nirvana.core.async.TaskFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.mediaplayer.model.DoveUrlInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoResource;
import com.aliyun.loader.MediaLoaderV2;
import com.aliyun.loader.OnPreloadListener;
import com.aliyun.loader.PreloadTask;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.PreloadConfig;
import com.aliyun.player.source.UrlSource;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class PreDownloadV2Util {

    private static final String TAG = PreDownloadV2Util.class.getSimpleName() + ".AliSourcingMedia";

    /**
     * A single thread, so posted work runs one task at a time in the order it was posted.
     */
    private static final HandlerThread sHandlerThread = new HandlerThread("VideoPreDownloadV2");
    private static final Handler sHandler;

    /**
     * URLs whose probe is running: added before the probe job starts and removed on success or
     * error.
     */
    private static final CopyOnWriteArraySet<String> sPreLoadingByVideoUrlSet = new CopyOnWriteArraySet<>();
    /**
     * URLs whose probe gave up after all retries. Nothing here clears it, so later calls for these
     * URLs return early for the rest of the process.
     */
    private static final CopyOnWriteArraySet<String> sRetryFailVideoUrlSet = new CopyOnWriteArraySet<>();

    static {
        // The thread must be started before its looper is read, because getLooper returns null for
        // a thread that has not started.
        sHandlerThread.start();
        sHandler = new Handler(sHandlerThread.getLooper());
    }

    public static void preLoadByJson(String jsonString, @Nullable PreDownloadUtil.PreDownloadListener preDownloadListener) {
        // Any duration other than -1 means the configured default, and -2 is passed here for that.
        preLoadByJson(jsonString, -2, preDownloadListener);
    }

    @Deprecated
    public static void preLoadByVideoId(String videoId, @Nullable PreDownloadUtil.PreDownloadListener preDownloadListener) {
        preLoadByVideoId(videoId, -2, preDownloadListener);
    }

    @Deprecated
    public static void preLoadByVideoUrl(String videoUrl, @Nullable PreDownloadUtil.PreDownloadListener preDownloadListener) {
        preLoadByVideoUrl(videoUrl, -2, preDownloadListener);
    }

    public static void preLoad(DoveVideoInfo doveVideoInfo, @Nullable PreDownloadUtil.PreDownloadListener preDownloadListener) {
        if (doveVideoInfo == null) {
            DoveLogUtil.logE(TAG, "preLoad: null == doveVideoInfo");
            return;
        }
        // Resources or a direct URL go straight to the preload queue. Otherwise the ID, with id
        // preferred over realVideoId, is first resolved into resources.
        if ((doveVideoInfo.resources != null && !doveVideoInfo.resources.isEmpty()) || !TextUtils.isEmpty(doveVideoInfo.doveVideoUrl)) {
            preLoad(doveVideoInfo, -2, preDownloadListener);
        } else {
            // resources 为空且 doveVideoUrl 为空时,仅使用 id 或 realVideoId 转换
            if (TextUtils.isEmpty(doveVideoInfo.id) && TextUtils.isEmpty(doveVideoInfo.realVideoId)) {
                return;
            }
            preLoadByVideoId(!TextUtils.isEmpty(doveVideoInfo.id) ? doveVideoInfo.id : doveVideoInfo.realVideoId, preDownloadListener);
        }
    }

    private static void preLoadImp(DoveVideoInfo doveVideoInfo, int predownloadDurationOfSecond, @Nullable PreDownloadUtil.PreDownloadListener preDownloadListener) {
        if (!AliyunConfigUtil.canUseAliyunPlayer()) {
            DoveLogUtil.logE(TAG, "preLoadImp: canUseAliyunPlayer=false");
            return;
        }
        DoveVideoResource resource = VideoResourcePickV2Util.pickVideoResource(doveVideoInfo);
        if (resource == null) {
            DoveLogUtil.logE(TAG, "preLoadImp: no video resource");
            return;
        }
        // Only the picked resource's video_url is preloaded, so an empty one ends the attempt.
        if (TextUtils.isEmpty(resource.video_url)) {
            DoveLogUtil.logE(TAG, "preLoadImp: video resource video_url is empty");
            return;
        }

        int preloadDuration = AliyunConfigUtil.getAliyunPreloadDuration();
        // With -1 and a known duration, the whole video plus one second is preloaded; for example,
        // a 15 s video gives 16. -1 with no duration falls back to the configured value.
        if (predownloadDurationOfSecond == -1 && doveVideoInfo.duration > 0) {
            preloadDuration = doveVideoInfo.duration + 1;
        }
        DoveLogUtil.logD(TAG, "preLoadImp: preloadDuration=" + preloadDuration);

        // Runs before PreloadConfig, UrlSource and the task are created, since all of them come
        // from the same player library.
        AliyunPlayerUtil.loadSo();
        AliyunPlayerUtil.setup();

        PreloadConfig preloadConfig = new PreloadConfig();
        preloadConfig.setDuration(preloadDuration);

        UrlSource urlSource = new UrlSource();
        urlSource.setUri(resource.video_url);

        PreloadTask preloadTask = new PreloadTask(urlSource, preloadConfig);
        String taskId = MediaLoaderV2.getInstance().addTask(preloadTask, new OnPreloadListener() {
            @Override
            public void onCompleted(String taskId, String url) {
                DoveLogUtil.logW(TAG, "preLoadImp: onCompleted taskId=" + taskId + ",urlOrVid=" + url);
                if (preDownloadListener != null) {
                    // An empty map is passed. The id and duration come from the info that was
                    // handed to preLoad.
                    preDownloadListener.onFinish(doveVideoInfo.id, new HashMap<>(), doveVideoInfo.duration);
                }
            }

            @Override
            public void onError(String taskId, String urlOrVid, ErrorInfo errorInfo) {
                // Errors and cancels are only logged, and the listener gets no call for them.
                DoveLogUtil.logE(TAG, "preLoadImp: onError taskId=" + taskId + ",urlOrVid=" + urlOrVid + ",errorCode=" + errorInfo.getCode() + ",errorMsg=" + errorInfo.getMsg() + ",errorExtra=" + errorInfo.getExtra());
            }

            @Override
            public void onCanceled(String taskId, String urlOrVid) {
                DoveLogUtil.logW(TAG, "preLoadImp: onCanceled taskId=" + taskId + ",urlOrVid=" + urlOrVid);
            }
        });
        DoveLogUtil.logD(TAG, "preLoadImp: taskId=" + taskId + ",videoUrl=" + resource.video_url);
    }

    public static void preLoadByJson(String jsonString, int predownloadDurationOfSecond, @Nullable PreDownloadUtil.PreDownloadListener preDownloadListener) {
        // Runs on the handler thread, so the empty check and the parse happen away from the
        // caller's thread.
        sHandler.post(() -> {
            if (TextUtils.isEmpty(jsonString)) {
                DoveLogUtil.logE(TAG, "preLoadByJson: TextUtils.isEmpty(json)");
                return;
            }
            DoveVideoInfo doveVideoInfo = null;
            try {
                doveVideoInfo = JSON.parseObject(jsonString, DoveVideoInfo.class);
            } catch (Exception e) {
                DoveLogUtil.logE(TAG, "preLoadByJson: e=" + e);
            }
            preLoad(doveVideoInfo, predownloadDurationOfSecond, preDownloadListener);
        });
    }

    @Deprecated
    public static void preLoadByVideoId(String videoId, int predownloadDurationOfSecond, @Nullable PreDownloadUtil.PreDownloadListener preDownloadListener) {
        sHandler.post(() -> preLoadByVideoIdImp(videoId, predownloadDurationOfSecond, preDownloadListener));
    }

    private static void preLoadByVideoIdImp(String videoId, int predownloadDurationOfSecond, @Nullable PreDownloadUtil.PreDownloadListener preDownloadListener) {
        if (TextUtils.isEmpty(videoId)) {
            DoveLogUtil.logE(TAG, "preLoadByVideoIdImp: TextUtils.isEmpty(videoId)");
            return;
        }
        // A non-null result comes back in through preLoadByJson, which posts to the handler again.
        TaskFactory.forJob(() -> MediaLibUtil.queryVideoResources(videoId))
                .success(jsonString -> {
                    if (jsonString == null) {
                        DoveLogUtil.logE(TAG, "preLoadByVideoIdImp: null == jsonString videoId=" + videoId);
                        return;
                    }
                    preLoadByJson(jsonString, predownloadDurationOfSecond, preDownloadListener);
                })
                .fire();
    }

    @Deprecated
    public static void preLoadByVideoUrl(String videoUrl, int predownloadDurationOfSecond, @Nullable PreDownloadUtil.PreDownloadListener preDownloadListener) {
        sHandler.post(() -> preLoadByVideoUrlImp(videoUrl, predownloadDurationOfSecond, preDownloadListener));
    }

    private static void preLoadByVideoUrlImp(String videoUrl, int predownloadDurationOfSecond, @Nullable PreDownloadUtil.PreDownloadListener preDownloadListener) {
        // Only URLs starting with http are probed, and this check also lets https through.
        if (TextUtils.isEmpty(videoUrl) || !videoUrl.startsWith("http")) {
            DoveLogUtil.logE(TAG, "preLoadByVideoUrlImp: videoUrl disable return,videoUrl=" + videoUrl);
            return;
        }
        if (sRetryFailVideoUrlSet.contains(videoUrl)) {
            DoveLogUtil.logD(TAG, "preLoadByVideoUrlImp: retryFail return videoUrl=" + videoUrl);
            return;
        }
        // Only code on the single handler thread adds to this set, so two posted calls for one URL
        // cannot both get past this check.
        if (sPreLoadingByVideoUrlSet.contains(videoUrl)) {
            DoveLogUtil.logD(TAG, "preLoadByVideoUrlImp: is preLoading return videoUrl=" + videoUrl);
            return;
        }
        sPreLoadingByVideoUrlSet.add(videoUrl);
        TaskFactory.forJob(() -> {
            // Up to four probes in all: the first try plus three retries. Each retry waits 3 s, so
            // about 9 s pass before the URL is put in the fail set.
            final int maxRetryCount = 3;
            int retryCount = 0;
            DoveUrlInfo doveUrlInfo;
            while (true) {
                doveUrlInfo = MediaLibUtil.getVideoUrlInfo(videoUrl);
                if (doveUrlInfo.hasMoov) {
                    DoveLogUtil.logD(TAG, "preLoadByVideoUrlImp:  urlPreloadEnable=true url=" + videoUrl);
                    break;
                }
                DoveLogUtil.logD(TAG, "preLoadByVideoUrlImp:  retryCount=" + retryCount + " url=" + videoUrl);

                if (++retryCount > maxRetryCount) {
                    sRetryFailVideoUrlSet.add(videoUrl);
                    break;
                }
                Thread.sleep(3000);
            }
            // The last probe result is returned even on failure, so the success step must check
            // hasMoov again.
            return doveUrlInfo;
        }).success(doveUrlInfo -> {
            if (doveUrlInfo.hasMoov) {
                DoveVideoInfo doveVideoInfo = new DoveVideoInfo();
                doveVideoInfo.doveVideoUrl = videoUrl;
                // Duration is cut down to whole seconds: for example, 12.8 s becomes 12, and the
                // -1 path then preloads 13.
                doveVideoInfo.duration = (int) doveUrlInfo.durationSeconds;

                // When the moov atom is at the end, -1 asks for the whole file plus a second so
                // the preload reaches that tail. Otherwise the caller's duration is kept.
                if (doveUrlInfo.moovAtEnd) {
                    preLoad(doveVideoInfo, -1, preDownloadListener);
                } else {
                    preLoad(doveVideoInfo, predownloadDurationOfSecond, preDownloadListener);
                }
            }
            // Removed after either probe outcome so a later call may probe again, though a URL in
            // the fail set is still refused.
            sPreLoadingByVideoUrlSet.remove(videoUrl);
            DoveLogUtil.logD(TAG, "preLoadByVideoUrlImp: videoInfo=" + doveUrlInfo + " url=" + videoUrl);
        }).error(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception e) {
                // A failed job also frees the URL, without adding it to the fail set.
                sPreLoadingByVideoUrlSet.remove(videoUrl);
            }
        }).execute();
    }

    public static void preLoad(DoveVideoInfo doveVideoInfo, int predownloadDurationOfSecond, @Nullable PreDownloadUtil.PreDownloadListener preDownloadListener) {
        // Every preload goes through the handler, so preLoadImp runs on its thread one call at a
        // time.
        sHandler.post(() -> preLoadImp(doveVideoInfo, predownloadDurationOfSecond, preDownloadListener));
    }
}

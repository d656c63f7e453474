/*
 * Points playback at locally pre-downloaded video when the Aliyun player is not in use. before()
 * looks for a cache, either by each resource's URL and cacheKey or, when there are no resources,
 * by videoId alone. It keeps any hit in cacheVideoInfo and returns true. When nothing is cached,
 * it starts a preload and blocks the calling thread, polling for a cache file. handleVideoInfo()
 * then returns the cached info in place of the input. When the Aliyun player is usable, before()
 * defers to the base class and handleVideoInfo() only starts the V2 preload. The field links the
 * two calls, so before() must run on the same instance first.
 */
package com.alibaba.sdk.android.mediaplayer.interceptor;

import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoResource;
import com.alibaba.sdk.android.mediaplayer.utils.AliyunConfigUtil;
import com.alibaba.sdk.android.mediaplayer.utils.PreDownloadUtil;
import com.alibaba.sdk.android.mediaplayer.utils.PreDownloadV2Util;

import java.util.ArrayList;

import unnamed.Logger5;

/**
 * 预下载拦截器
 * 处理预下载
 */
public class PreloadInterceptor extends BaseInterceptor {

    private static final String TAG = PreloadInterceptor.class.getSimpleName() + ".AliSourcingMedia";

    /**
     * Upper bound in milliseconds on the blocking wait. With 30 ms sleeps, this allows about 17
     * polls.
     */
    private static final int TIME_OUT = 500;

    /**
     * Written by before() and read by handleVideoInfo(). It is null whenever no cache was found.
     */
    private DoveVideoInfo cacheVideoInfo = null;

    @Override
    public boolean before(InterceptorContext interceptorContext, ActionInvocation actionInvocation, DoveVideoInfo doveVideoInfo) {
        if (AliyunConfigUtil.canUseAliyunPlayer()) {
            return super.before(interceptorContext, actionInvocation, doveVideoInfo);
        }
        // Cleared on every call so that the result from a previous video is never reused.
        cacheVideoInfo = null;
        String videoId = doveVideoInfo.getVideoId();
        boolean enterVideoResourceInterceptor = false;
        boolean foundCacheByResources = false;
        boolean foundCacheByVideoId = false;
        // A null videoId or a live stream skips all cache work and yields false.
        if (null != videoId && !interceptorContext.isLive) {
            if (null != doveVideoInfo.resources && !doveVideoInfo.resources.isEmpty()) {
                for (DoveVideoResource doveVideoResource : doveVideoInfo.resources) {
                    // Resources without a URL or cacheKey cannot be looked up. The first resource
                    // that hits ends the search.
                    if (null == doveVideoResource.video_url || null == doveVideoResource.cacheKey) {
                        continue;
                    }
                    foundCacheByResources = PreDownloadUtil.hasCache(interceptorContext.context, videoId, doveVideoResource.video_url, doveVideoResource.cacheKey);
                    if (foundCacheByResources) {
                        break;
                    }
                }
                if (foundCacheByResources) {
                    cacheVideoInfo = doveVideoInfo;
                    enterVideoResourceInterceptor = true;
                    Logger5.debug(TAG, "use video cache by resources,videoId=" + videoId);
                } else {
                    cacheVideoInfo = null;
                }
            } else {
                // With no resources given, a cached resource found by videoId alone is wrapped in
                // a new DoveVideoInfo with a one-element list. Later interceptors therefore see a
                // resource list.
                DoveVideoResource cacheVideoResource = PreDownloadUtil.getCacheVideoInfo(interceptorContext.context, videoId);
                if (null != cacheVideoResource) {
                    DoveVideoInfo videoInfo = new DoveVideoInfo();
                    videoInfo.id = videoId;
                    videoInfo.resources = new ArrayList<>();
                    videoInfo.resources.add(cacheVideoResource);
                    foundCacheByVideoId = true;
                    cacheVideoInfo = videoInfo;
                    enterVideoResourceInterceptor = true;
                    Logger5.debug(TAG, "use video cache by videoId,videoId=" + videoId);
                } else {
                    cacheVideoInfo = null;
                }
            }
            if (!foundCacheByVideoId && !foundCacheByResources) {
                // Nothing is cached, so a download starts and this thread waits for its file or
                // for TIME_OUT, whichever comes first.
                PreDownloadUtil.preLoad(interceptorContext.context, doveVideoInfo, null);
                //while-loop -- wait for cache or time out
                long startTime = System.currentTimeMillis();
                do {
                    Logger5.debug(TAG, "---waiting preLoad---");
                    if (!PreDownloadUtil.hasCacheFile(interceptorContext.context, videoId)) {
                        try {
                            Thread.sleep(30);
                        } catch (Exception e) {
                            Logger5.exception(TAG, e.getMessage(), e);
                        }
                    } else {
                        Logger5.debug(TAG, "---waiting preLoad cacheSuccess break---");
                        break;
                    }
                } while (System.currentTimeMillis() - startTime < TIME_OUT);
                Logger5.debug(TAG, "---waiting preLoad--- waiting time=" + (System.currentTimeMillis() - startTime));
            }
            // The wait above never assigns cacheVideoInfo. This is therefore true only when one of
            // the lookups already hit.
            if (null != this.cacheVideoInfo) {
                enterVideoResourceInterceptor = true;
            }
        }
        return enterVideoResourceInterceptor;
    }

    @Override
    public DoveVideoInfo handleVideoInfo(InterceptorContext interceptorContext, DoveVideoInfo doveVideoInfo) {
        // On the Aliyun path the info passes through unchanged and the preload runs without
        // waiting.
        if (AliyunConfigUtil.canUseAliyunPlayer()) {
            PreDownloadV2Util.preLoad(doveVideoInfo, null);
            return doveVideoInfo;
        }
        if (null != cacheVideoInfo) {
            //重置为本地缓存的视频
            return cacheVideoInfo;
        }
        return doveVideoInfo;
    }
}

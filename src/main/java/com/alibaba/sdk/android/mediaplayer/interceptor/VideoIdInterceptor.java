/*
 * Turns a bare videoId into playable resources by querying for them. Input that already has
 * resources, or that belongs to a live stream, passes through unchanged. The query duration is
 * stored on the interceptor context.
 */
package com.alibaba.sdk.android.mediaplayer.interceptor;

import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.utils.MediaLibUtil;

import unnamed.Logger5;

/**
 * VideoId拦截器
 * 处理videoId对应视频信息的查询
 */
public class VideoIdInterceptor extends BaseInterceptor {
    private static final String TAG = VideoIdInterceptor.class.getSimpleName() + ".AliSourcingMedia";

    @Override
    public DoveVideoInfo handleVideoInfo(InterceptorContext interceptorContext, DoveVideoInfo doveVideoInfo) {
        if (null == doveVideoInfo) {
            Logger5.error(TAG, "null==doveVideoInfo");
            return null;
        } else if ((null != doveVideoInfo.resources && !doveVideoInfo.resources.isEmpty()) || interceptorContext.isLive) {
            return doveVideoInfo;
        }
        String videoID = doveVideoInfo.getVideoId();
        if (null == videoID) {
            Logger5.error(TAG, "null == videoID and null==doveVideoInfo.resources");
            return doveVideoInfo;
        }
        Logger5.debug(TAG, "use videoId for player. videoID=" + videoID);
        long startTime = System.currentTimeMillis();
        // Synchronous query. A null result falls back to the input so that the chain still
        // receives an object.
        DoveVideoInfo videoInfo = MediaLibUtil.queryVideoResourcesForDove(videoID);
        if (null == videoInfo) {
            videoInfo = doveVideoInfo;
        }
        // Measured whether or not the query returned data.
        interceptorContext.mQueryVideoResourcesCostTime = System.currentTimeMillis() - startTime;
        return videoInfo;
    }
}

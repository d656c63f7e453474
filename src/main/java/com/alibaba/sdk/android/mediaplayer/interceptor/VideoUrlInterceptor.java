/*
 * Prepares playback URLs in place. When the resource list is null or empty, the context's URL
 * becomes doveVideoUrl. Then every resource URL, and doveVideoUrl, goes through
 * MediaLibUtil.preHandleVideoUrlSchema. The same object that came in is returned.
 */
package com.alibaba.sdk.android.mediaplayer.interceptor;

import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoResource;
import com.alibaba.sdk.android.mediaplayer.utils.MediaLibUtil;

import unnamed.Logger5;

/**
 * 视频播放地址信息拦截器
 * 资源列表为空时使用传入的播放链接
 */
public class VideoUrlInterceptor extends BaseInterceptor {
    private static final String TAG = VideoUrlInterceptor.class.getSimpleName() + ".AliSourcingMedia";

    @Override
    public DoveVideoInfo handleVideoInfo(InterceptorContext interceptorContext, DoveVideoInfo doveVideoInfo) {
        if (null == doveVideoInfo) {
            Logger5.error(TAG, "null==doveVideoInfo");
            return null;
        }
        // A non-empty resource list takes priority, so the context URL is used only when no
        // resources exist.
        if (null != interceptorContext.mVideoUrl && (null == doveVideoInfo.resources || doveVideoInfo.resources.isEmpty())) {
            Logger5.debug(TAG, "use mVideoUrl=" + interceptorContext.mVideoUrl);
            doveVideoInfo.doveVideoUrl = interceptorContext.mVideoUrl;
        }
        if (null != doveVideoInfo.resources) {
            for (DoveVideoResource doveVideoResource : doveVideoInfo.resources) {
                doveVideoResource.video_url = MediaLibUtil.preHandleVideoUrlSchema(doveVideoResource.video_url);
            }
        }
        // This runs even when doveVideoUrl was not set above, so it may receive a null value.
        doveVideoInfo.doveVideoUrl = MediaLibUtil.preHandleVideoUrlSchema(doveVideoInfo.doveVideoUrl);

        return doveVideoInfo;
    }

}

// Stand-in for the media SDK's video-resource interceptor (here in src/main/java: it takes the app's
// DoveVideoInfo). before() decides whether handleVideoInfo() runs; by default it does, and the info
// passes through unchanged.
package com.alibaba.sdk.android.mediaplayer.interceptor;

import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;

public abstract class BaseInterceptor {

    public boolean before(InterceptorContext interceptorContext, ActionInvocation actionInvocation, DoveVideoInfo doveVideoInfo) {
        return true;
    }

    public DoveVideoInfo handleVideoInfo(InterceptorContext interceptorContext, DoveVideoInfo doveVideoInfo) {
        return doveVideoInfo;
    }
}

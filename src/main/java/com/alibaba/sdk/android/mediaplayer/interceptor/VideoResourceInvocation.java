// Stand-in for the media SDK's video-resource chain (here in src/main/java: it takes the app's
// DoveVideoInfo): the interceptors run in the order added, each handing its result to the next.
package com.alibaba.sdk.android.mediaplayer.interceptor;

import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;

import java.util.ArrayList;
import java.util.List;

public class VideoResourceInvocation implements ActionInvocation {

    private final InterceptorContext interceptorContext;
    private final DoveVideoInfo doveVideoInfo;
    private final List<BaseInterceptor> interceptors = new ArrayList<>();

    public VideoResourceInvocation(InterceptorContext interceptorContext, DoveVideoInfo doveVideoInfo) {
        this.interceptorContext = interceptorContext;
        this.doveVideoInfo = doveVideoInfo;
    }

    public void addVideoResourceInterceptor(BaseInterceptor interceptor) {
        if (interceptor != null) {
            interceptors.add(interceptor);
        }
    }

    public void addVideoResourceInterceptor(List<BaseInterceptor> list) {
        if (list != null) {
            for (BaseInterceptor interceptor : list) {
                addVideoResourceInterceptor(interceptor);
            }
        }
    }

    @Override
    public DoveVideoInfo invoke() {
        DoveVideoInfo info = doveVideoInfo;
        for (BaseInterceptor interceptor : interceptors) {
            if (interceptor.before(interceptorContext, this, info)) {
                info = interceptor.handleVideoInfo(interceptorContext, info);
            }
        }
        return info;
    }
}

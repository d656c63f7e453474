// Stand-in for the media SDK's interceptor chain as an interceptor sees it.
package com.alibaba.sdk.android.mediaplayer.interceptor;

import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;

public interface ActionInvocation {
    DoveVideoInfo invoke();
}

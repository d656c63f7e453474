// Stand-in for the media SDK's context of one video-resource lookup: where it runs, the source tag,
// whether the video is live, a play URL given by the caller, and the time the resource query took.
package com.alibaba.sdk.android.mediaplayer.interceptor;

import android.content.Context;

public class InterceptorContext {
    public final Context context;
    public final String from;
    public final boolean isLive;
    public String mVideoUrl;
    public long mQueryVideoResourcesCostTime;

    public InterceptorContext(Context context, String from, boolean isLive) {
        this.context = context;
        this.from = from;
        this.isLive = isLive;
    }
}

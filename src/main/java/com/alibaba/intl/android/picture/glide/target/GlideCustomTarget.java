/*
 * Base for Glide targets that are not bound to a view. It holds the optional loader params and the
 * TrackInfo. It copies the target URL and the entry-point name from TrackInfo once, so subclass
 * log lines and failure messages can use them. Load start is recorded on TrackInfo, and a clear
 * produces only a debug log.
 */
package com.alibaba.intl.android.picture.glide.target;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.alibaba.intl.android.picture.param.BasicImageLoaderParams;
import com.alibaba.intl.android.picture.track.TrackInfo;
import com.alibaba.intl.android.picture.utils.LogUtil;

import com.bumptech.glide.request.target.SimpleTarget;

public abstract class GlideCustomTarget<T> extends SimpleTarget<T> {

    @Nullable
    protected final BasicImageLoaderParams mLoaderParams;

    protected final TrackInfo trackInfo;

    protected final String targetUrl;

    protected final String entryPoint;

    public String getLogTag() {
        return getClass().getSimpleName();
    }

    public String getTag() {
        return "GlideImageLoader";
    }

    public GlideCustomTarget(@Nullable BasicImageLoaderParams params, TrackInfo trackInfo) {
        mLoaderParams = params;
        this.trackInfo = trackInfo;
        // Copied once at construction, so later changes to trackInfo.targetUrl or fromApi do not
        // show up in this target's logs.
        this.targetUrl = trackInfo.targetUrl;
        this.entryPoint = trackInfo.fromApi;
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        if (LogUtil.debug()) {
            LogUtil.e(this.getTag(), this.getLogTag() + "#" + entryPoint + "--> onLoadCleared for originUrl:"
                    + (mLoaderParams == null ? null : mLoaderParams.getUrl()) + "\nand targetUrl: "
                    + targetUrl);
        }
    }

    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {
        // The start time is recorded before delegating to Glide's base handling.
        trackInfo.onLoadStarted();
        super.onLoadStarted(placeholder);
    }
}

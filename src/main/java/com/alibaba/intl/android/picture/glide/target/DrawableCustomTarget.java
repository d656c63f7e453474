/*
 * Non-view Glide target that hands a loaded Drawable to a DrawableFetchedListener and records the
 * outcome on the shared TrackInfo. On both failure paths the listener receives the throwable
 * already stored on TrackInfo, or a new exception whose message is the same error code given to
 * trackInfo.onLoadFailed. On success the listener is called first, a GifDrawable is then started,
 * and success is recorded. Every path ends by reporting the TrackInfo to GlideImageLoader.
 */
package com.alibaba.intl.android.picture.glide.target;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.intl.android.picture.loader.IImageLoader;
import com.alibaba.intl.android.picture.loader.impl.GlideImageLoader;
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams;
import com.alibaba.intl.android.picture.track.TrackInfo;
import com.alibaba.intl.android.picture.utils.LogUtil;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.transition.Transition;

class DrawableCustomTarget extends GlideCustomTarget<Drawable> {

    private final IImageLoader.DrawableFetchedListener mFetchedListener;

    public DrawableCustomTarget(@Nullable BasicImageLoaderParams params,
                                TrackInfo trackInfo,
                                IImageLoader.DrawableFetchedListener fetchedListener) {
        super(params, trackInfo);
        this.mFetchedListener = fetchedListener;
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        if (LogUtil.debug()) {
            LogUtil.e(this.getTag(), this.getLogTag() + "#" + entryPoint + "--> onLoadFailed for originUrl:"
                    + (mLoaderParams == null ? null : mLoaderParams.getUrl()) + "\nand targetUrl: "
                    + targetUrl);
        }
        // The listener gets the throwable stored on trackInfo if there is one. Otherwise it gets a
        // new exception with the code ERROR_LOAD_DRAWABLE_FAILED.
        Throwable throwable = trackInfo.throwable;
        if (throwable == null) {
            throwable = new Exception("ERROR_LOAD_DRAWABLE_FAILED");
        }
        mFetchedListener.onFailed(mLoaderParams, entryPoint + " failed", throwable);

        trackInfo.onLoadFailed("ERROR_LOAD_DRAWABLE_FAILED");
        // Reporting comes after onLoadFailed, so the report already carries the failure code.
        GlideImageLoader.getInstance().trackImageInfo(trackInfo);
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        // Decode finish is recorded before any branching, so it is set even when the resource
        // turns out to be null.
        trackInfo.onDecodeFinish();
        if (LogUtil.debug()) {
            LogUtil.e(this.getTag(), this.getLogTag() + "#" + entryPoint + "--> onResourceReady for originUrl:"
                    + (mLoaderParams == null ? null : mLoaderParams.getUrl()) + "\nand targetUrl: "
                    + targetUrl + ", resource: " + resource);
        }

        // Guarded despite @NonNull. A null resource is handled like a failure, with the code
        // ERROR_NULL_RESOURCE.
        if (resource == null) {
            Throwable throwable = trackInfo.throwable;
            if (throwable == null) {
                throwable = new Exception("ERROR_NULL_RESOURCE");
            }
            mFetchedListener.onFailed(mLoaderParams, entryPoint + " failed", throwable);

            trackInfo.onLoadFailed("ERROR_NULL_RESOURCE");
        } else {
            mFetchedListener.onSuccess(mLoaderParams, resource);
            // Nothing else in this target starts animation, so a GIF is started only after the
            // listener has received it.
            if (resource instanceof GifDrawable) {
                ((GifDrawable) resource).start();
            }
            trackInfo.onLoadSuccess();
        }

        // Runs on both branches, after the success or failure state has been written.
        GlideImageLoader.getInstance().trackImageInfo(trackInfo);
    }
}

/*
 * Base for ImageView targets that track load timing and keep the view's APM mark current. A new
 * load clears the ready flag, records the start and marks the view invalid for APM. A delivered
 * resource sets the flag and records decode finish before the base class displays it. A failure
 * marks the view valid again, records the subclass's error code and reports the TrackInfo.
 * Subclasses supply the log tag and the error code.
 */
package com.alibaba.intl.android.picture.glide.target;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.intl.android.picture.ImageViewApmToken;
import com.alibaba.intl.android.picture.loader.impl.GlideImageLoader;
import com.alibaba.intl.android.picture.track.TrackInfo;
import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.request.target.ImageViewTarget;

public abstract class GlideImageViewTarget<T> extends ImageViewTarget<T> {

    protected static final boolean ENABLE_LOG = false;

    protected final TrackInfo trackInfo;

    protected final ImageView targetImageView;

    /**
     * Reset on every onLoadStarted, so it reflects only the current load.
     */
    private boolean hasResourceReady = false;

    public boolean hasResourceReady() {
        return hasResourceReady;
    }

    public abstract String getLogTag();

    public abstract String getErrorCode();

    public GlideImageViewTarget(ImageView view, TrackInfo info) {
        super(view);
        this.targetImageView = view;
        this.trackInfo = info;
    }

    @Override
    public String toString() {
        // String concatenation prints a null view as "null" instead of throwing.
        return getClass().getSimpleName() + " for: " + ("" + view);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        // The base class handles the error drawable first. The APM mark and the tracking record
        // follow.
        super.onLoadFailed(errorDrawable);
        ImageViewApmToken.markImageApmValid(targetImageView);
        trackInfo.onLoadFailed(getErrorCode());
        GlideImageLoader.getInstance().trackImageInfo(trackInfo);
    }

    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {
        hasResourceReady = false;
        trackInfo.onLoadStarted();
        ImageViewApmToken.markImageApmInvalid(targetImageView);
        super.onLoadStarted(placeholder);
    }

    @Override
    public void onResourceReady(@NonNull T resource, @Nullable Transition<? super T> transition) {
        this.hasResourceReady = true;
        // Decode finish is recorded before the base class applies the resource to the view.
        this.trackInfo.onDecodeFinish();
        super.onResourceReady(resource, transition);
    }

}

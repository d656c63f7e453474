/*
 * Glide target that asks for the resource at its original size and ignores both the loaded result
 * and clear events. A load through it runs with no consumer of the image.
 */
package com.alibaba.intl.android.picture.glide.target;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Extends the raw SimpleTarget, so it accepts any resource type.
 */
public class FetchTarget extends SimpleTarget {

    public FetchTarget() {
        // original size in both dimensions
        super(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
    }

    @Override
    public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
    }
}

package com.alibaba.intl.android.picture.event;

import android.graphics.drawable.Drawable;

/**
 * A loaded image, with control over its animation when it is animated.
 */
public abstract class ImageRequestSuccessEvent {

    public abstract String getUrl();

    public abstract Drawable getDrawable();

    public abstract boolean isAnimatedImageDrawable();

    public abstract void setAnimatedLoopListener(AnimatedLoopListener loopListener);

    public abstract void setMaxLoopCount(int max);

    public abstract void startAnimated();

    public abstract void stopAnimated();
}

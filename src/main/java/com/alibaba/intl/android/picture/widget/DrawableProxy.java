package com.alibaba.intl.android.picture.widget;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * Wraps a loaded image so a view can let go of it while off screen (release) and show it again when
 * visible (recover).
 */
public class DrawableProxy extends DrawableWrapper {

    private Drawable mReleased;

    public DrawableProxy(Drawable drawable) {
        super(drawable);
    }

    /** The wrapped image, also while released. */
    public Drawable getRealDrawable() {
        return mReleased != null ? mReleased : getDrawable();
    }

    /** Detaches the image; false when it was already released. */
    public boolean release() {
        Drawable current = getDrawable();
        if (current == null) {
            return false;
        }
        mReleased = current;
        setDrawable(null);
        invalidateSelf();
        return true;
    }

    public void recover() {
        if (mReleased != null) {
            setDrawable(mReleased);
            mReleased = null;
            invalidateSelf();
        }
    }

    /** Whether other shows a different image than this proxy. */
    public boolean isContentDifferent(Drawable other) {
        Drawable mine = getRealDrawable();
        Drawable theirs = other instanceof DrawableProxy ? ((DrawableProxy) other).getRealDrawable() : other;
        return mine != theirs;
    }
}

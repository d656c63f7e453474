/*
 * Runnable posted when a checkbox is unchecked or loses partial state; it animates the inner
 * rectangle control from 0 to 1 over mEndAnimDuration, shrinking the filled square back to a thin
 * ring.
 */
package com.galnetra.android.checkbox;

import android.animation.ValueAnimator;

public class UncheckedAnimationTask implements Runnable {

    private final AccioDplCheckBox checkBox;

    public UncheckedAnimationTask(AccioDplCheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void run() {
        ValueAnimator translateValueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        translateValueAnimator.setDuration(checkBox.mEndAnimDuration);
        translateValueAnimator.addUpdateListener(animation -> {
            synchronized (UncheckedAnimationTask.this) {
                // Set on every frame so the checkbox's onDraw keeps the animated value instead of
                // snapping to the resting one.
                checkBox.mIsDoingAnimation = true;
                checkBox.mSquareAnimationControlVal = (Float) animation.getAnimatedValue();
                checkBox.postInvalidate();
            }
        });
        translateValueAnimator.start();
    }
}

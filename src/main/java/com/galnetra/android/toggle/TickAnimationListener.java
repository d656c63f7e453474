/*
 * Copies each animated value of the tick animator into the switch's tick progress field and
 * requests a redraw; postInvalidate allows the call from a non-UI thread.
 */
package com.galnetra.android.toggle;

import android.animation.ValueAnimator;

public class TickAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final AccioDPLSwitch switchView;

    public TickAnimationListener(AccioDPLSwitch dplSwitch) {
        switchView = dplSwitch;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        switchView.mTickAnimationControlVal = (float) animation.getAnimatedValue();
        switchView.postInvalidate();
    }
}

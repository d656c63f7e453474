package com.alibaba.intl.android.tip.strategy;

import android.view.View;

import com.alibaba.intl.android.tip.TipTriangleDirection;

/**
 * Works out where a tip window of tipSize {width, height} goes next to targetView; returns
 * {boxX, boxY, arrowX, arrowY} in screen coordinates.
 */
public interface TipCalcPositionStrategy {

    int[] calcTipWindowAndTriangleLocation(int[] tipSize, View targetView, TipTriangleDirection tipTriangleDirection);
}

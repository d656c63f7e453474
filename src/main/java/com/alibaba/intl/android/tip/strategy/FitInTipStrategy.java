/*
 * Turns a tip's measured size and a target view into screen coordinates for the tip window and its
 * arrow, for one of eight arrow directions. Each call stores the tip and target sizes in fields
 * and reads the target's on-screen position. It then passes these, with the target's scroll
 * offsets, to the matching CalcUtil method, which returns {tipX, tipY, arrowX, arrowY}.
 */
package com.alibaba.intl.android.tip.strategy;

import android.view.View;

import com.alibaba.intl.android.tip.TipTriangleDirection;

import java.util.Objects;

/**
 * 智能计算引导框窗口的显示位置和箭头的显示位置
 */
public class FitInTipStrategy implements TipCalcPositionStrategy {

    private static final String TAG = "FitInTipStrategy";
    private boolean isDebug = false;

    /**
     * 引导框的宽度
     */
    private int mTipViewWidth;
    /**
     * 引导框的高度
     */
    private int mTipViewHeight;
    /**
     * 目标View的宽度
     */
    private int mTargetViewWidth = 0;
    /**
     * 目标View的高度
     */
    private int mTargetViewHeight = 0;

    @Override
    public int[] calcTipWindowAndTriangleLocation(int[] tipSize, View targetView,
            TipTriangleDirection tipTriangleDirection) {
        // tipSize is read as width then height, so it needs at least two entries; both fields are
        // overwritten on every call.
        this.mTipViewWidth = tipSize[0];
        this.mTipViewHeight = tipSize[1];

        // Starts at {0, 0}, so if reading the target throws, the position stays at the screen
        // origin and the target size fields keep their previous values (0 on the first call).
        int[] locationOnScreen = new int[]{0, 0};
        try {
            this.mTargetViewWidth = targetView.getWidth();
            this.mTargetViewHeight = targetView.getHeight();
            targetView.getLocationOnScreen(locationOnScreen);
        } catch (Exception e) {
        }
        if (isDebug) {
            targetView.getScrollY();
            Objects.toString(tipTriangleDirection);
        }
        // Example for DOWN: a target at (100, 500) sized 80x40, a tip of 200x60, no scroll. Tip x
        // = 100 + 40 - 100 = 40 and tip y = 500 - 60 = 440, so the tip sits above the target. The
        // arrow lands at (140, 500), the target's top centre.
        switch (tipTriangleDirection) {
            case DOWN: {
                return CalcUtil.calcLocationTriangleDown(mTipViewWidth, mTipViewHeight, mTargetViewWidth, mTargetViewHeight, locationOnScreen, targetView.getScrollY(), targetView.getScrollX());
            }
            case UP: {
                return CalcUtil.calcLocationTriangleUp(mTipViewWidth, mTipViewHeight, mTargetViewWidth, mTargetViewHeight, locationOnScreen, targetView.getScrollY(), targetView.getScrollX());
            }
            case LEFT: {
                return CalcUtil.calcLocationTriangleStart(mTipViewWidth, mTipViewHeight, mTargetViewWidth, mTargetViewHeight, locationOnScreen, targetView.getScrollY(), targetView.getScrollX());
            }
            case RIGHT: {
                return CalcUtil.calcLocationTriangleEnd(mTipViewWidth, mTipViewHeight, mTargetViewWidth, mTargetViewHeight, locationOnScreen, targetView.getScrollY(), targetView.getScrollX());
            }
            case LEFT_UP: {
                return CalcUtil.calcLocationTriangleStartUp(mTipViewWidth, mTipViewHeight, mTargetViewWidth, mTargetViewHeight, locationOnScreen, targetView.getScrollY(), targetView.getScrollX());
            }
            case LEFT_DOWN: {
                return CalcUtil.calcLocationTriangleStartDown(mTipViewWidth, mTipViewHeight, mTargetViewWidth, mTargetViewHeight, locationOnScreen, targetView.getScrollY(), targetView.getScrollX());
            }
            case RIGHT_UP: {
                return CalcUtil.calcLocationTriangleEndUp(mTipViewWidth, mTipViewHeight, mTargetViewWidth, mTargetViewHeight, locationOnScreen, targetView.getScrollY(), targetView.getScrollX());
            }
            case RIGHT_DOWN: {
                return CalcUtil.calcLocationTriangleEndDown(mTipViewWidth, mTipViewHeight, mTargetViewWidth, mTargetViewHeight, locationOnScreen, targetView.getScrollY(), targetView.getScrollX());
            }
            // Any direction without its own case uses the downward layout.
            default: {
                return CalcUtil.calcLocationTriangleDown(mTipViewWidth, mTipViewHeight, mTargetViewWidth, mTargetViewHeight, locationOnScreen, targetView.getScrollY(), targetView.getScrollX());
            }
        }
    }

}

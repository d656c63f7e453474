package com.galnetra.android.excel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view that can be moved by code without telling its scroll listener, so views
 * kept in step with each other do not echo each other's scrolling.
 */
public class StableHorizontalScrollView extends HorizontalScrollView {

    private static final int NO_TARGET = -1;

    /** While set, scroll changes on the way to this x are not reported. */
    private int mStableTargetX = NO_TARGET;

    public StableHorizontalScrollView(Context context) {
        super(context);
    }

    public StableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StableHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void stableScrollTo(int x, int y) {
        mStableTargetX = clampX(x);
        scrollTo(x, y);
        mStableTargetX = NO_TARGET;
    }

    public void stableSmoothScrollTo(int x, int y) {
        int target = clampX(x);
        if (target == getScrollX()) {
            return;
        }
        mStableTargetX = target;
        smoothScrollTo(x, y);
    }

    private int clampX(int x) {
        int range = getChildCount() == 0 ? 0
            : Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
        return Math.max(0, Math.min(x, range));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (mStableTargetX != NO_TARGET) {
            if (l == mStableTargetX) {
                mStableTargetX = NO_TARGET;
            }
            return;
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mStableTargetX = NO_TARGET;
        }
        return super.dispatchTouchEvent(ev);
    }
}

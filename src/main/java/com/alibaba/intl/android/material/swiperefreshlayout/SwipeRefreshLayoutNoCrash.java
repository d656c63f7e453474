package com.alibaba.intl.android.material.swiperefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A pull-to-refresh layout that survives touch events arriving in a bad state (a pointer it never
 * saw go down): such events are dropped instead of crashing the page.
 */
public class SwipeRefreshLayoutNoCrash extends SwipeRefreshLayout {

    public SwipeRefreshLayoutNoCrash(Context context) {
        super(context);
    }

    public SwipeRefreshLayoutNoCrash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}

package com.alibaba.android.intl.hybrid.interfaces;

/**
 * A listener a hybrid page host keeps for UI events of its web content (set and read through
 * CommonHybridActivity).
 */
public interface IHybridUIEventListener {
    /** Every touch the page host dispatches, before its views see it. */
    void onHybridDispatchTouchEvent(android.view.MotionEvent event);
}

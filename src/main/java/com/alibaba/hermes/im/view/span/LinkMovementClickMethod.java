/*
 * Adds a long press to LinkMovementMethod: a touch down over a LongClickableSpan schedules that
 * span's onLongClick on the main thread after the system long-press timeout, and once it has
 * fired, the matching release is consumed so that no click follows. Every text view given the
 * shared instance shares its flag and its pending task, so each new touch down resets whatever an
 * earlier touch left behind.
 */
package com.alibaba.hermes.im.view.span;

import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Link movement that tells a tap from a long press on a {@link LongClickableSpan}: a press held
 * past the long-press time calls its onLongClick and the release is then not a click.
 */
public class LinkMovementClickMethod extends LinkMovementMethod {

    private static LinkMovementClickMethod sInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mLongPressed;
    private Runnable mPending;

    public static LinkMovementClickMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LinkMovementClickMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            LongClickableSpan span = spanAt(widget, buffer, event);
            if (action == MotionEvent.ACTION_DOWN) {
                mLongPressed = false;
                // Drops any task left from an earlier touch, so that it cannot fire a long press
                // during this one.
                cancelPending();
                if (span != null) {
                    mPending = () -> {
                        mLongPressed = true;
                        span.onLongClick(widget);
                    };
                    mHandler.postDelayed(mPending, ViewConfiguration.getLongPressTimeout());
                }
            } else {
                cancelPending();
                // The long press has already run, so the release is consumed here instead of
                // reaching super, which would click the span.
                if (mLongPressed) {
                    mLongPressed = false;
                    return true;
                }
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            cancelPending();
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    private void cancelPending() {
        if (mPending != null) {
            mHandler.removeCallbacks(mPending);
            mPending = null;
        }
    }

    private static LongClickableSpan spanAt(TextView widget, Spannable buffer, MotionEvent event) {
        // Converts the touch point to layout coordinates: subtract the total padding, then add how
        // far the text is scrolled.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) {
            return null;
        }
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        // These are the spans covering the offset; when there are several, the first one returned
        // is taken.
        LongClickableSpan[] spans = buffer.getSpans(offset, offset, LongClickableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}

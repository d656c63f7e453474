/*
 * A ResizeScrollLayout that takes over a touch gesture from its children once the finger has moved
 * past the touch slop from where it went down. dispatchTouchEvent records the down point and, on a
 * qualifying move, sets mInterceptVerticalDrag. While that flag is set, onInterceptTouchEvent
 * returns true. The flag is cleared on each new down and after up or cancel.
 */
package android.alibaba.member.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.alibaba.intl.android.graphics.resizelayout.ResizeScrollLayout;

import unnamed.GestureUtils;

public class LoginResizeScrollLayout extends ResizeScrollLayout {

    /**
     * Density-scaled slop from ViewConfiguration. Movement smaller than this is not treated as a
     * drag.
     */
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mInterceptVerticalDrag;

    public LoginResizeScrollLayout(Context context) {
        this(context, null);
    }

    public LoginResizeScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Remember where the gesture started.
            mDownX = event.getX();
            mDownY = event.getY();
            mInterceptVerticalDrag = false;
        } else if (action == MotionEvent.ACTION_MOVE && isVerticalDrag(event)) {
            // A vertical drag takes the gesture over for this layout.
            mInterceptVerticalDrag = true;
            // Clears any earlier request by a child to block interception, so
            // onInterceptTouchEvent is consulted again for the rest of the gesture.
            super.requestDisallowInterceptTouchEvent(false);
        }

        // The flag is set before dispatch so that this same move event is already intercepted.
        boolean handled = super.dispatchTouchEvent(event);

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Reset only after dispatch, so the final up or cancel is still intercepted for the
            // gesture that was taken over.
            mInterceptVerticalDrag = false;
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(ev);
        // The OR keeps the base class's own interception decisions intact.
        return mInterceptVerticalDrag || intercepted;
    }

    private boolean isVerticalDrag(MotionEvent event) {
        return GestureUtils.exceedsTouchSlop(mDownX, mDownY, event.getX(), event.getY(), mTouchSlop);
    }
}

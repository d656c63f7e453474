/*
 * Adds long-press detection to a free-block card. A touch down, seen in onInterceptTouchEvent,
 * schedules a runnable on the main looper 500 ms later; a significant move or any other action
 * cancels it. If the runnable fires, it marks the gesture as a long press, calls the long-click
 * listener and gives haptic feedback. From then on, interception returns true and onTouchEvent
 * consumes the events, so children and the normal click do not get the rest of the gesture. A
 * static flag shared by all instances can disable firing, and a detach flag stops a callback that
 * is still pending after the view leaves its window.
 */
package com.alibaba.im.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import com.alibaba.hermes.im.util.TouchEventUtils;

public class ChatFreeBlockCardView extends FreeBlockCardView {
    private static final int LONG_PRESS_THRESHOLD = 500;
    /**
     * Static, so a single call to notifyActivityDispatchTouchNotDown affects every instance; while
     * it is true the runnable does nothing.
     */
    private static boolean mIsActivityDispatchTouchNotDown = false;
    //long click event
    private final Handler mLongPressHandler = new Handler(Looper.getMainLooper());
    private float mTouchInitX;
    private float mTouchInitY;
    /**
     * Reset only on the next ACTION_DOWN, so it stays true for the rest of the gesture after a
     * long press.
     */
    private boolean mIsLongPress = false;
    /**
     * Needed because onDetachedFromWindow does not remove pending callbacks from the main-looper
     * handler, so the runnable could still fire after detach.
     */
    private boolean mHasDetachedFromWindow = false;

    //long click event
    private final Runnable mLongPressRunnable = () -> {
        if (!mIsActivityDispatchTouchNotDown){
            if(mHasDetachedFromWindow){
                return;
            }
            mIsLongPress = true;
            OnCardLongClickListener mLongClickListener = getOnCardLongClickListener();

            if (mLongClickListener != null) {
                mLongClickListener.onCardLongClick(ChatFreeBlockCardView.this);
            }
            vibratorOnLongClick();
        }

    };

    public static void notifyActivityDispatchTouchNotDown(boolean b){
        mIsActivityDispatchTouchNotDown = b;
    }

    public ChatFreeBlockCardView(Context context) {
        this(context, null);
    }

    public ChatFreeBlockCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatFreeBlockCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Any failure of the haptic call is swallowed so that the long-click path cannot throw.
     */
    private void vibratorOnLongClick(){
        try{
            this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }catch (Throwable t){
            //ignore
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mHasDetachedFromWindow = false;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHasDetachedFromWindow = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Without a long-click listener no timer is scheduled and mIsLongPress is left as it is.
        if (getOnCardLongClickListener() == null) {
            return super.onInterceptTouchEvent(event);
        }
        // getAction() is not masked here, so pointer down and up events, which carry index bits,
        // fall to default and cancel the timer.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsLongPress = false;
                mTouchInitX = event.getX();
                mTouchInitY = event.getY();
                mLongPressHandler.postDelayed(mLongPressRunnable, LONG_PRESS_THRESHOLD);
                break;
            case MotionEvent.ACTION_MOVE:
                if (TouchEventUtils.isSignificantMove(getContext(), event, mTouchInitX, mTouchInitY)) {
                    mLongPressHandler.removeCallbacks(mLongPressRunnable);
                }
                break;
            default:
                mLongPressHandler.removeCallbacks(mLongPressRunnable);
                break;
        }
        // block events in case of long press
        return mIsLongPress || super.onInterceptTouchEvent(event);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Uses the masked action and cancels only on up or cancel; while a long press is active
        // every event is consumed.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mLongPressHandler.removeCallbacks(mLongPressRunnable);
        }
        if (mIsLongPress) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}

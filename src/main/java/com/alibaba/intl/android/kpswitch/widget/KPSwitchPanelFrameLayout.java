/*
 * Watches the window's keyboard insets on every layout pass of the root view while attached,
 * records whether the keyboard is showing, and hides itself when the keyboard appears over the
 * visible panel. The layout listener is added on attach and removed on detach, and the change
 * callback fires only when the showing state flips.
 */
package com.alibaba.intl.android.kpswitch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * The panel under a chat's input box (plugins, emoji) that takes the soft keyboard's place: it
 * watches the keyboard while attached and tells its listener each time the keyboard shows or
 * hides.
 */
public class KPSwitchPanelFrameLayout extends FrameLayout {

    public interface OnKeyboardChangeListener {
        void onKeyboardChange(boolean isShowing);
    }

    @Nullable
    private OnKeyboardChangeListener mOnKeyboardChangeListener;
    /**
     * Last state seen by checkKeyboard; it starts false, so a keyboard already open at attach is
     * reported on the first layout.
     */
    private boolean mKeyboardShowing;

    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = this::checkKeyboard;

    public KPSwitchPanelFrameLayout(Context context) {
        super(context);
    }

    public KPSwitchPanelFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KPSwitchPanelFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyboardChangeListener(@Nullable OnKeyboardChangeListener listener) {
        mOnKeyboardChangeListener = listener;
    }

    /** Whether the panel is shown. */
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    public boolean isKeyboardShowing() {
        return mKeyboardShowing;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on the root view so a layout change anywhere in the window, such as the
        // keyboard resizing it, triggers a check.
        getRootView().getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed from the same root view it was added to, before detaching, so no check runs
        // while the panel is off screen.
        getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        super.onDetachedFromWindow();
    }

    private void checkKeyboard() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
        // With no insets known, for example before the view is in a window, the keyboard counts as
        // hidden.
        boolean showing = insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
        if (showing != mKeyboardShowing) {
            mKeyboardShowing = showing;
            if (showing && isVisible()) {
                // the keyboard takes the panel's place
                setVisibility(View.GONE);
            }
            if (mOnKeyboardChangeListener != null) {
                mOnKeyboardChangeListener.onKeyboardChange(showing);
            }
        }
    }
}

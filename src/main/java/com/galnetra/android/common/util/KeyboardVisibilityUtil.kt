package com.galnetra.android.common.util

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewTreeObserver

import com.alibaba.intl.android.header.utils.ScreenUtils

/**
 * Utility class to track keyboard visibility and height in an Activity.
 */
class KeyboardVisibilityUtil(private val activity: Activity) {
    /** Check if keyboard is currently visible */
    var keyboardVisible = false
        private set

    /** The current height of the keyboard in pixels (0 if keyboard is hidden) */
    var keyboardHeight: Int = 0
        private set

    private var visibilityListener: OnKeyboardVisibilityListener? = null

    private val contentView: View = activity.findViewById<View>(android.R.id.content)

    // We'll assign this listener at property initialization so that it's never null
    // and can be safely removed at any time.
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        checkKeyboardState()
    }

    /**
     * Start listening for keyboard visibility changes.
     */
    fun setVisibilityListener(listener: OnKeyboardVisibilityListener) {
        visibilityListener = listener
        contentView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /**
     * Stop listening for keyboard visibility changes.
     * This will safely remove any registered listener without causing null references.
     */
    fun stopListening() {
        contentView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        visibilityListener = null
    }

    /**
     * Checks the current state of the window visible frame and determines if the keyboard is hidden or shown.
     */
    private fun checkKeyboardState() {
        val rect = Rect()
        contentView.getWindowVisibleDisplayFrame(rect)

        // Get the real screen height, including system UI bars
        val displayMetrics = DisplayMetrics()
        // If the window manager or display is null, the metrics stay zero. The candidate is then
        // negative and the keyboard never reads as visible.
        activity.windowManager?.defaultDisplay?.getRealMetrics(displayMetrics)
        val screenHeight = displayMetrics.heightPixels

        // Bottom of the visible window rect includes the keyboard
        val navigationBarHeightAboveAndroid15 =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                ScreenUtils.getNavigationBarHeight(activity)
            } else {
                0
            }
        // For example, a screen height of 2400 with rect.bottom at 1400 gives 1000. The threshold
        // is 15% of 2400, which is 360, so 1000 counts as visible.
        val heightToDisplayViewBottom = screenHeight - rect.bottom
        val keyboardHeightCandidate = heightToDisplayViewBottom - navigationBarHeightAboveAndroid15

        // The 15% margin keeps small gaps such as system bars from reading as a keyboard.
        val newKeyboardVisible = keyboardHeightCandidate > screenHeight * 0.15

        // Only fire the callback if there's a change in visibility
        if (newKeyboardVisible != keyboardVisible) {
            keyboardVisible = newKeyboardVisible
            keyboardHeight = keyboardHeightCandidate

            visibilityListener?.onVisibilityChanged(newKeyboardVisible, keyboardHeightCandidate)
        }
    }

    /**
     * Listener for observing keyboard visibility changes and getting the height of the keyboard.
     */
    interface OnKeyboardVisibilityListener {
        fun onVisibilityChanged(isVisible: Boolean, keyboardHeight: Int)
    }
}

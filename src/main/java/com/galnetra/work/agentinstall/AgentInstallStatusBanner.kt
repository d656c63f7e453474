/*
 * Shows install status as a floating popup over an activity, in an installing mode or an installed
 * mode. The three public show methods all route through one private `show`. That method either
 * rebinds and resizes the live popup or dismisses it and builds, measures and places a new one.
 * The popup, its view and its mode are held together and cleared together, by `dismiss` or by the
 * popup's own dismiss listener.
 */
package com.galnetra.work.agentinstall

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * In-app install status banner shown as a code-built PopupWindow below the status bar.
 * The current popup is reused only while the mode stays the same; a mode change replaces it.
 */
class AgentInstallStatusBanner {

    /**
     * All sizes are in dp and become pixels through `dpToPx`, so they scale with screen density.
     */
    companion object {
        const val BANNER_HEIGHT_DP = 68f
        const val BANNER_PADDING_DP = 8f
        const val BUTTON_AREA_WIDTH_DP = 156f
    }

    enum class Mode {
        INSTALLING,
        INSTALLED,
    }

    /**
     * These three fields are set and cleared as a group; a null `mode` means no banner is tracked.
     */
    private var popupWindow: PopupWindow? = null
    private var bannerView: AgentInstallStatusBannerView? = null
    private var mode: Mode? = null

    /**
     * For example, 68dp at density 2.625 is 178.5, which rounds to 179px.
     */
    private fun Activity.dpToPx(dp: Float): Int = (dp * resources.displayMetrics.density).roundToInt()

    fun showInstalling(activity: Activity, message: String) {
        show(activity, Mode.INSTALLING) { view ->
            view.bindInstalling(message)
        }
    }

    fun showInstalled(activity: Activity, message: String, onTryNow: () -> Unit, onClose: () -> Unit) {
        show(activity, Mode.INSTALLED) { view ->
            view.bindInstalled(message, onTryNow, onClose)
        }
    }

    /**
     * This uses the same `INSTALLED` mode as `showInstalled`, so switching between the two rebinds
     * the showing popup instead of recreating it.
     */
    fun showInstalledDone(activity: Activity, message: String, onClose: () -> Unit) {
        show(activity, Mode.INSTALLED) { view ->
            view.bindInstalledDone(message, onClose)
        }
    }

    /**
     * The fields are cleared here as well as in the dismiss listener, so state resets even when no
     * popup is showing.
     */
    fun dismiss() {
        popupWindow?.dismiss()
        popupWindow = null
        bannerView = null
        mode = null
    }

    private fun show(activity: Activity, newMode: Mode, bind: (AgentInstallStatusBannerView) -> Unit) {
        // This stops a popup window being attached to an activity that is finishing or already
        // destroyed.
        if (activity.isFinishing || activity.isDestroyed) return

        val existingPopup = popupWindow
        val existingView = bannerView
        // The popup is reused only if it is on screen, its view exists and the requested mode
        // matches the current one.
        if (existingPopup?.isShowing == true && existingView != null && mode == newMode) {
            bind(existingView)
            // The view is re-measured under the same width cap as a new banner, so the popup width
            // follows the newly bound text.
            existingView.measure(
                View.MeasureSpec.makeMeasureSpec(
                    min(activity.resources.displayMetrics.widthPixels - activity.dpToPx(32f), activity.dpToPx(420f)),
                    View.MeasureSpec.AT_MOST,
                ),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            )
            // A height of -1 tells `PopupWindow.update` to keep the current height while the width
            // changes.
            existingPopup.update(max(existingView.measuredWidth, activity.dpToPx(80f)), -1)
            return
        }

        // The old popup is removed first, so at most one banner is on screen.
        dismiss()

        val view = AgentInstallStatusBannerView(activity).apply {
            bind(this)
        }
        val screenWidth = activity.resources.displayMetrics.widthPixels
        val horizontalMargins = activity.dpToPx(32f)
        // For example, on a 1080px-wide screen at density 3: 1080 − 96 = 984, and 420dp is 1260,
        // so the cap is 984px. The message cap is then 984 − 468 = 516px, with a floor of 240px.
        val maxBannerWidth = min(screenWidth - horizontalMargins, activity.dpToPx(420f))
        val messageMaxWidth = maxBannerWidth - activity.dpToPx(BUTTON_AREA_WIDTH_DP)
        view.setMessageMaxWidth(max(messageMaxWidth, activity.dpToPx(80f)))
        view.measure(
            View.MeasureSpec.makeMeasureSpec(maxBannerWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val popupWidth = max(view.measuredWidth, activity.dpToPx(80f))

        val popup = PopupWindow(
            view,
            popupWidth,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            false,
        ).apply {
            // The banner is touchable so its buttons work. It is not focusable, so the activity
            // keeps input focus, and touches outside the banner are not captured.
            isTouchable = true
            isFocusable = false
            isOutsideTouchable = false
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            elevation = activity.dpToPx(4f).toFloat()
            // This listener also runs when the popup closes through the system, so the fields
            // never point at a popup that has gone.
            setOnDismissListener {
                popupWindow = null
                bannerView = null
                mode = null
            }
        }

        popupWindow = popup
        bannerView = view
        mode = newMode

        val anchor = activity.window.decorView
        // The banner sits below the status bar plus 76dp. For example, a 72px status bar at
        // density 3 gives 72 + 228 = 300px.
        val yOffset = getStatusBarHeight(activity) + activity.dpToPx(BANNER_HEIGHT_DP + BANNER_PADDING_DP)
        popup.showAtLocation(anchor, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, yOffset)
    }

    private fun getStatusBarHeight(activity: Activity): Int {
        // If the platform dimension is not found, the height is 0 and only the dp offset applies.
        val resId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) activity.resources.getDimensionPixelSize(resId) else 0
    }
}

package com.galnetra.work.aichat.paymentguide

import android.alibaba.member.base.MemberInterface
import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.galnetra.android.app.R
import com.taobao.orange.OrangeConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.MembershipInfo
import unnamed.PaymentGuideConfig
import unnamed.PaymentGuideConfigProvider
import unnamed.UtTrackManager

/**
 * Shows a payment guide bubble once per user lifetime when:
 * - The user is logged in and does not have a paid subscription
 * - The subscription switch is enabled
 * - The anchor view and container are attached to the window
 *
 * While shown, the bubble is kept positioned above the anchor view whenever the
 * anchor's vertical layout changes.
 */
object PaymentGuideBubbleManager {

    private const val PREFS_NAME = "accio_work_payment_guide_bubble"
    private const val SHOWN_KEY = "payment_guide_bubble_shown"
    private const val FIRST_ASK_GUIDE_KEY = "work_chat_first_ask_guide"

    private val configProvider = PaymentGuideConfigProvider()
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope. Main.immediate runs
     * view work inline when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var currentBubble: PaymentGuideBubbleView? = null
    private var layoutListener: View.OnLayoutChangeListener? = null
    private var anchorView: View? = null
    private var onHiddenCallback: (() -> Unit)? = null

    /**
     * Check eligibility and show the bubble if all conditions are met.
     *
     * @param container The ViewGroup to host the bubble.
     * @param anchor The view the bubble is positioned above; its layout changes reposition the bubble.
     * @param offsetDp Offset in dp between the anchor view and the bubble bottom.
     * @param onShown Optional callback invoked with the bubble view when it becomes visible.
     * @param onHidden Optional callback invoked once when the bubble is removed from the UI —
     *                 via close button, ask-button click, or [dismiss].
     */
    fun showIfEligible(container: ViewGroup, anchor: View, offsetDp: Int = 8, onShown: ((PaymentGuideBubbleView) -> Unit)? = null, onHidden: (() -> Unit)? = null) {
        val context = container.context

        // Guards: SharedPreferences "shown flag", login state and the subscription-enable Orange switch.
        if (hasShownBefore(context)) return
        if (!MemberInterface.getInstance().isLoggedIn()) return
        if (!isSubscriptionEnabled()) return

        // Must not be a paid user and both views must be attached to the window.
        MemberInterface.getInstance().getSubscriptionInfo(false,
            object : MemberInterface.SubscriptionInfoCallback {
                override fun onSubscriptionInfoLoaded(subscriptionInfo: MembershipInfo?) {
                    // The callback may arrive after the screen is gone, so attachment is checked
                    // again here.
                    if (!areAttached(container, anchor)) return
                    if (subscriptionInfo?.isPaidUser() != true) {
                        fetchAndShowBubble(container, anchor, offsetDp, onShown, onHidden)
                    }
                }

                // On a lookup error no bubble is shown.
                override fun onSubscriptionInfoError(error: String) {}
            }
        )
    }

    private fun fetchAndShowBubble(container: ViewGroup, anchor: View, offsetDp: Int, onShown: ((PaymentGuideBubbleView) -> Unit)?, onHidden: (() -> Unit)?) {
        scope.launch {
            // A null config ends the attempt without marking the bubble as shown.
            val config = withContext(Dispatchers.IO) { configProvider.getConfig() } ?: return@launch

            // Re-check guards after the async config fetch completes.
            if (hasShownBefore(container.context)) return@launch
            if (!areAttached(container, anchor)) return@launch

            renderBubble(container, anchor, offsetDp, config, onShown, onHidden)
        }
    }

    /**
     * True only when both the container and the anchor are currently attached to the window.
     */
    private fun areAttached(container: ViewGroup, anchor: View): Boolean =
        container.isAttachedToWindow && anchor.isAttachedToWindow

    private fun isSubscriptionEnabled(): Boolean = runCatching {
        val orangeInstance = OrangeConfig::class.java.getMethod("getInstance").invoke(null)
        val getConfig = OrangeConfig::class.java.getMethod(
            "getConfig", String::class.java, String::class.java, String::class.java,
        )
        // Any reflection failure falls back to true, so the bubble stays allowed when the Orange
        // switch can't be read; a missing key also defaults to "true".
        getConfig.invoke(orangeInstance, "subscription", "enable", "true") == "true"
    }.getOrElse { true }

    private fun renderBubble(container: ViewGroup, anchor: View, offsetDp: Int, config: PaymentGuideConfig, onShown: ((PaymentGuideBubbleView) -> Unit)?, onHidden: (() -> Unit)?, markAsShown: Boolean = true) {
        // Re-checked because this runs after async work. With markAsShown false, the bubble
        // renders regardless of the flag.
        if (markAsShown && hasShownBefore(container.context)) return

        // Detach whatever is currently in currentBubble from its parent before constructing the new one.
        removeLayoutListener()
        (currentBubble?.parent as? ViewGroup)?.removeView(currentBubble)

        val context = container.context

        val bubble = PaymentGuideBubbleView(context).apply {
            bind(
                content = "",
                title = config.body,
                actionText = context.getString(R.string.work_subscription_upgrade),
            )

            // Inside apply, dismiss() calls the bubble's own method. The anchor layout listener is
            // removed so the anchor and container are no longer referenced.
            setOnCloseClick {
                UtTrackManager.trackClick(":::accio_message.ask_guide_close")
                PaymentGuideBubbleManager.removeLayoutListener()
                dismiss()
                currentBubble = null
                notifyHidden()
            }

            setOnActionClick {
                UtTrackManager.trackClick(":::accio_message.ask_guide_clk")
                PaymentGuideBubbleManager.removeLayoutListener()
                dismiss()
                currentBubble = null
                notifyHidden()
                (context as? Activity)?.let { activity ->
                    MemberInterface.getInstance().openSubscriptionPage(activity, FIRST_ASK_GUIDE_KEY)
                }
            }
        }

        val density = context.resources.displayMetrics.density
        // This is a 16dp side margin rounded to pixels; at density 2.625, 42.5 becomes 42.
        val marginPx = (1 * 16 * density + 0.5f).toInt()
        val dpPx = (offsetDp * density + 0.5f).toInt()
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM,
        ).apply {
            leftMargin = marginPx
            rightMargin = marginPx
        }
        container.addView(bubble, params)

        // Position the bubble right above the anchor view and animate.
        bubble.post {
            showAndPosition(bubble, container, anchor, dpPx)
        }

        // This is set before the listener is attached, so the identity check in
        // onAnchorLayoutChanged matches this bubble.
        currentBubble = bubble

        // Keep the bubble above the anchor when the anchor's layout changes.
        attachLayoutListener(bubble, container, anchor, dpPx)

        // The flag is written as soon as the bubble is added, so it counts as shown even if it is
        // closed at once.
        if (markAsShown) {
            markShown(context)
        }
        onHiddenCallback = onHidden
        onShown?.invoke(bubble)

        UtTrackManager.trackExposure(":::accio_message.ask_guide_exp")
    }

    private fun updateBubblePosition(bubble: View, container: ViewGroup, anchor: View, dpPx: Int) {
        val anchorOffsetTop = computeAnchorOffset(anchor, container)
        val containerBottom = container.height - container.paddingBottom
        // Bottom margin spans from the anchor's top to the container's content bottom, plus the
        // offset. For example, a height of 1000, bottom padding 0, anchor top 800 and dpPx 21 give
        // 221.
        val bottomMargin = containerBottom - anchorOffsetTop + dpPx

        (bubble.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            val targetBottom = bottomMargin.coerceAtLeast(0)
            // Layout params are reassigned only when the margin differs, because assigning them
            // requests a layout that would fire the anchor listener again.
            if (lp.bottomMargin != targetBottom) {
                lp.bottomMargin = targetBottom
                bubble.layoutParams = lp
            }
        }
    }

    /**
     * Compute the top of the anchor view relative to the container, using window coordinates.
     */
    private fun computeAnchorOffset(anchor: View, container: ViewGroup): Int {
        val anchorLoc = IntArray(2)
        val containerLoc = IntArray(2)
        anchor.getLocationInWindow(anchorLoc)
        container.getLocationInWindow(containerLoc)
        // Only the vertical difference is used, and both locations are in window coordinates.
        return anchorLoc[1] - containerLoc[1]
    }

    private fun showAndPosition(bubble: PaymentGuideBubbleView, container: ViewGroup, anchor: View, dpPx: Int) {
        updateBubblePosition(bubble, container, anchor, dpPx)
        bubble.playEnterAnimation()
    }

    private fun attachLayoutListener(bubble: PaymentGuideBubbleView, container: ViewGroup, anchor: View, dpPx: Int) {
        removeLayoutListener()
        val listener = View.OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            onAnchorLayoutChanged(bubble, container, anchor, dpPx, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }
        anchor.addOnLayoutChangeListener(listener)
        layoutListener = listener
        anchorView = anchor
    }

    private fun onAnchorLayoutChanged(
        bubble: PaymentGuideBubbleView, container: ViewGroup, anchor: View, dpPx: Int,
        left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
    ) {
        // Only reposition when the vertical bounds changed and the bubble is still ours.
        val sizeOrPositionChanged = top != oldTop || bottom != oldBottom
        // A bubble that was closed or replaced no longer matches currentBubble and is left alone.
        if (sizeOrPositionChanged && currentBubble === bubble && bubble.isAttachedToWindow) {
           // Posted so the margin changes after the current layout pass rather than during it.
           bubble.post { repositionBubble(bubble, container, anchor, dpPx) }
        }
    }

    private fun repositionBubble(bubble: PaymentGuideBubbleView, container: ViewGroup, anchor: View, dpPx: Int) {
        updateBubblePosition(bubble, container, anchor, dpPx)
    }

    private fun removeLayoutListener() {
        // With no listener registered there is nothing to detach and anchorView is left as is.
        val listener = layoutListener ?: return
        anchorView?.removeOnLayoutChangeListener(listener)
        layoutListener = null
        anchorView = null
    }

    /**
     * Manually dismiss the bubble and invoke the [showIfEligible] `onHidden` callback if still pending.
     */
    fun dismiss() {
        removeLayoutListener()
        currentBubble?.dismiss()
        currentBubble = null
        notifyHidden()
    }

    /** Reset the shown flag and dismiss the current bubble. */
    fun resetShown(context: Context) {
        // Clearing the flag lets a later showIfEligible call display the bubble again.
        prefs(context).edit().putBoolean(SHOWN_KEY, false).apply()
       dismiss()
    }

    private fun hasShownBefore(context: Context): Boolean =
        prefs(context).getBoolean(SHOWN_KEY, false)

    private fun markShown(context: Context) {
        prefs(context).edit().putBoolean(SHOWN_KEY, true).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The callback is cleared before it runs, so it fires at most once even if it calls dismiss()
     * again.
     */
    private fun notifyHidden() {
        val cb = onHiddenCallback
        onHiddenCallback = null
        cb?.invoke()
    }
}

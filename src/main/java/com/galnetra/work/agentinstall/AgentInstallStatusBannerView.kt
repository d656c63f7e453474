/*
 * Builds a rounded horizontal banner in code that shows an agent install in progress and then its
 * success, with an optional try-now pill and a close button. All child views are created once in
 * init. The three bind methods switch which icon and buttons are visible and swap the stored click
 * actions. The click listeners are registered only once and read the nullable action fields at tap
 * time, so rebinding changes behavior without adding new listeners. Every size is given in dp and
 * converted to pixels by one rounding helper.
 */
package com.galnetra.work.agentinstall

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.galnetra.android.app.R

import kotlin.math.roundToInt

internal class AgentInstallStatusBannerView(activity: Activity) : LinearLayout(activity) {
    private val iconContainer = FrameLayoutCompat(activity)
    private val progressView = ProgressBar(activity)
    private val successView = ImageView(activity)
    private val messageView = TextView(activity)
    private val tryNowButton = TextView(activity)
    private val closeButton = ImageButton(activity)
    /**
     * Kept in fields rather than captured by the listeners, so each bind call can replace or clear
     * what a tap runs.
     */
    private var tryNowAction: (() -> Unit)? = null
    private var closeAction: (() -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(12f).toFloat()
            setColor(ContextCompat.getColor(context, R.color.accio_surface_1))
        }

        iconContainer.addView(
            progressView,
            LayoutParams(dp(20f), dp(20f))
        )
        iconContainer.addView(
            successView,
            LayoutParams(dp(20f), dp(20f))
        )
        // The progress spinner and the success check share this one 20dp square, and each bind
        // shows only one of them.
        addView(iconContainer, LayoutParams(dp(20f), dp(20f)))

        progressView.indeterminateTintList = ColorStateList.valueOf(
            ContextCompat.getColor(context, R.color.accio_accent_brand_color)
        )

        messageView.apply {
            setTextColor(ContextCompat.getColor(context, R.color.work_on_primary))
            textSize = 14f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            setIncludeFontPadding(false)
            // Limited to two lines; setMessageMaxWidth also bounds its width, so long text wraps
            // instead of pushing the buttons out of the banner.
            maxLines = 2
            gravity = Gravity.CENTER
        }
        addView(
            messageView,
            LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(8f)
            }
        )

        tryNowButton.apply {
            setTextColor(ContextCompat.getColor(context, R.color.work_on_action_primary))
            textSize = 12f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER
            setIncludeFontPadding(false)
            setPadding(dp(12f), 0, dp(12f), 0)
            minHeight = dp(28f)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // A 14dp radius is half of the 28dp height, which gives the button a pill shape.
                cornerRadius = dp(14f).toFloat()
                setColor(ContextCompat.getColor(context, R.color.work_on_primary))
            }
            // A null action turns a tap into a no-op.
            setOnClickListener { tryNowAction?.invoke() }
        }
        addView(
            tryNowButton,
            LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(28f)).apply {
                marginStart = dp(8f)
            }
        )

        closeButton.apply {
            setImageResource(R.drawable.ic_close_grey)
            imageTintList = ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.work_on_secondary)
            )
            contentDescription = context.getString(R.string.work_agent_install_close)
            // A color value of 0 is fully transparent, which removes the default ImageButton
            // background so only the tinted icon shows.
            setBackgroundColor(0)
            setPadding(dp(2f), dp(2f), dp(2f), dp(2f))
            setOnClickListener { closeAction?.invoke() }
        }
        addView(
            closeButton,
            LayoutParams(dp(20f), dp(20f)).apply {
                marginStart = dp(4f)
            }
        )
    }

    private fun dp(value: Float): Int {
        // For example, at density 2.0, dp(14f) gives 28 px, and at density 2.625, dp(12f) gives
        // 31.5, which rounds to 32 px.
        return (value * resources.displayMetrics.density).roundToInt()
    }

    fun bindInstalling(message: String) {
        progressView.visibility = View.VISIBLE
        successView.visibility = View.GONE
        progressView.isIndeterminate = true
        tryNowButton.visibility = View.GONE
        closeButton.visibility = View.GONE
        messageView.text = message
        // Clearing both actions drops any callbacks left over from an earlier installed bind.
        tryNowAction = null
        closeAction = null
    }

    fun bindInstalled(
        message: String,
        onTryNow: () -> Unit,
        onClose: () -> Unit
    ) {
        progressView.visibility = View.GONE
        successView.visibility = View.VISIBLE
        // Set on every bind, because init never assigns an image to the success view.
        successView.setImageResource(R.drawable.ic_check_green)
        tryNowButton.visibility = View.VISIBLE
        tryNowButton.text = context.getString(R.string.work_agent_install_try_now)
        closeButton.visibility = View.VISIBLE
        messageView.text = message
        tryNowAction = onTryNow
        closeAction = onClose
    }

    /**
     * Same as bindInstalled but without the try-now button, so its action is cleared as well.
     */
    fun bindInstalledDone(message: String, onClose: () -> Unit) {
        progressView.visibility = View.GONE
        successView.visibility = View.VISIBLE
        successView.setImageResource(R.drawable.ic_check_green)
        tryNowButton.visibility = View.GONE
        closeButton.visibility = View.VISIBLE
        messageView.text = message
        tryNowAction = null
        closeAction = onClose
    }

    fun setMessageMaxWidth(maxWidthPx: Int) {
        // Takes pixels, not dp, so the caller must convert the value first.
        messageView.maxWidth = maxWidthPx
    }

    /**
     * A plain FrameLayout subclass with no extra behavior, used only as the icon container.
     */
    class FrameLayoutCompat(context: Context) : FrameLayout(context)
}

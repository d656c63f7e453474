/*
 * Shows a tappable banner for pending permission requests, with a dot whose alpha pulses while the
 * banner is visible. bind stores the target conversation, picks singular or counted text, shows
 * the view and starts the pulse. hide and detaching from the window stop the pulse and reset the
 * dot. A tap passes the stored id to onNavigateToConversation, but only once bind has set a
 * non-empty id.
 */
package com.galnetra.work.aichat.components.tools.permission

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.galnetra.android.app.R

class PendingPermissionBannerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    var onNavigateToConversation: ((String) -> Unit)? = null

    private val tvBannerText: TextView
    private val vPulseDot: View
    /**
     * Empty until bind runs; the click listener ignores taps while it stays empty.
     */
    private var targetConversationId: String = ""
    private var pulseAnimator: ObjectAnimator? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_pending_permission_banner, this, true)
        tvBannerText = findViewById(R.id.tv_banner_text)
        vPulseDot = findViewById(R.id.v_pulse_dot)

        setOnClickListener {
            if (targetConversationId.isNotEmpty()) {
                onNavigateToConversation?.invoke(targetConversationId)
            }
        }
    }

    private fun startPulseAnimation() {
        // The guard stops repeated bind calls from stacking a second animator on the same dot.
        if (pulseAnimator != null) return
        pulseAnimator = ObjectAnimator.ofFloat(vPulseDot, "alpha", 1f, 0.3f).apply {
            duration = 1000
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            start()
        }
    }

    private fun stopPulseAnimation() {
        pulseAnimator?.cancel()
        pulseAnimator = null
        // Cancelling leaves alpha wherever the animation stopped, so it is reset to fully opaque.
        vPulseDot.alpha = 1f
    }

    fun bind(targetConversationId: String, count: Int) {
        this.targetConversationId = targetConversationId
        // Only a count of exactly 1 uses the singular string; any other value, including 0, goes
        // into the counted format.
        tvBannerText.text = if (count == 1) {
            context.getString(R.string.work_pending_permission_banner_single)
        } else {
            context.getString(R.string.work_pending_permission_banner_count, count)
        }
        visibility = View.VISIBLE
        startPulseAnimation()
    }

    fun hide() {
        visibility = View.GONE
        stopPulseAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopPulseAnimation()
    }
}

package com.galnetra.work.aichat.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

/**
 * Round "jump to the newest message" button of the chat screen. A ring spins around the arrow
 * while a reply is being generated. setShown fades the button in or out (or switches at once).
 */
class ChatScrollToBottomView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val progress = ProgressBar(context).apply { visibility = GONE }
    private val arrow = ImageView(context).apply {
        setImageResource(android.R.drawable.arrow_down_float)
    }
    private var shown = visibility == VISIBLE

    init {
        addView(progress, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(arrow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setGenerating(generating: Boolean) {
        progress.visibility = if (generating) VISIBLE else GONE
    }

    fun setShown(visible: Boolean, animate: Boolean = true) {
        if (shown == visible && animate) return
        shown = visible
        animate().cancel()
        if (!animate) {
            alpha = 1f
            visibility = if (visible) VISIBLE else GONE
            return
        }
        if (visible) {
            alpha = 0f
            visibility = VISIBLE
            animate().alpha(1f).setDuration(150L).start()
        } else {
            animate().alpha(0f).setDuration(150L).withEndAction { visibility = GONE }.start()
        }
    }
}

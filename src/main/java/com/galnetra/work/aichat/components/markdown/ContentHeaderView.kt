package com.galnetra.work.aichat.components.markdown

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R

/**
 * The title bar above a content block (table, widget): a one-line title on the start side and
 * icon actions on the end side, in the order they are added.
 */
class ContentHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val titleView = TextView(context).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        textSize = 13f
        setTextColor(ContextCompat.getColor(context, R.color.work_on_secondary))
    }

    private val actions = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    var title: CharSequence?
        get() = titleView.text
        set(value) {
            titleView.text = value
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, 0, padding / 2, 0)
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(actions, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    /** Adds an icon button at the end; [description] is its content description. */
    fun addAction(iconResId: Int, description: String, mOnClick: () -> Unit): ImageButton {
        val size = (32 * resources.displayMetrics.density).toInt()
        val button = ImageButton(context).apply {
            setImageResource(iconResId)
            contentDescription = description
            background = null
            setOnClickListener { mOnClick() }
        }
        actions.addView(button, LayoutParams(size, size))
        return button
    }

    /** Puts a custom action view at [index] among the actions. */
    fun addActionView(view: View, index: Int) {
        actions.addView(view, index)
    }
}

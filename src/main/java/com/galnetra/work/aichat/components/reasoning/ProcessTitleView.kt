/*
 * Shows a single row made of a tinted icon and a single-line, ellipsized shimmer title with an
 * optional trailing icon. The last bound presentation is stored, so shimmer is only started or
 * stopped when its state flips between binds.
 */
package com.galnetra.work.aichat.components.reasoning

import android.content.Context
import android.text.TextUtils
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.ShimmerTextView
import unnamed.Dimens
import unnamed.ProcessPresentation
import unnamed.ToolIconHelper
import unnamed.dpToPx

class ProcessTitleView(context: Context) : LinearLayout(context) {
    private val tint = ContextCompat.getColor(context, R.color.work_on_secondary)
    private val icon = ImageView(context).apply { setColorFilter(tint) }
    private val title = ShimmerTextView(context).apply {
        setTextColor(tint)
        textSize = 14f
        setSingleLine(true)
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
        compoundDrawablePadding = 4.dpToPx.toInt()
    }
    /**
     * Holds the last bound value and starts non-shimmering, so the first bind with shimmering set
     * starts the effect.
     */
    var presentation = ProcessPresentation(0, "", false)
        private set

    init {
        orientation = HORIZONTAL
        gravity = android.view.Gravity.CENTER_VERTICAL
        addView(icon, LayoutParams(Dimens.iconSize, Dimens.iconSize).apply { marginEnd = Dimens.iconGap })
        addView(title, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun bind(value: ProcessPresentation) {
        ToolIconHelper.bindIcon(icon, value.icon)
        // The text is only set when it differs, which avoids resetting it when the same title is
        // rebound.
        if (title.text != value.title) title.text = value.title
        title.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, value.trailingIconRes, 0)
        // Slot 2 of the relative compound drawables is the end drawable. It is null when
        // trailingIconRes is 0, so nothing is tinted.
        title.compoundDrawablesRelative[2]?.setTint(tint)

        if (value.shimmering && !presentation.shimmering) title.startShimmer()
        if (!value.shimmering && presentation.shimmering) title.stopShimmer()

        presentation = value
    }

    /**
     * Recording shimmering as false here lets a later bind with shimmering true start the effect
     * again.
     */
    fun stop() {
        title.stopShimmer()
        presentation = presentation.copy(shimmering = false)
    }
}

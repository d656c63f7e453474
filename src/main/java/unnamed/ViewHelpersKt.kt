/*
 * View helpers that convert dp to pixels and build a rounded background and a vertical list row
 * for a RecyclerView.
 */
package unnamed

import android.content.Context
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R

fun Context.dpToPx(dp: Int): Int {
    val displayMetrics = resources.displayMetrics
    // Adds 0.5 before truncating to round to the nearest pixel, e.g. 3 dp at density 1.5 gives 4.5
    // + 0.5, so 5 px rather than 4.
    return (dp * displayMetrics.density + 0.5f).toInt()
}

/**
 * Context 扩展函数：创建圆角背景
 */
fun Context.createRoundedBackground(
    colorRes: Int,
    radiusDp: Int = 12,
    hasBorder: Boolean = true
): android.graphics.drawable.GradientDrawable {
    return android.graphics.drawable.GradientDrawable().apply {
        setColor(getColorCompat(colorRes))
        cornerRadius = dpToPx(radiusDp).toFloat()
        if (hasBorder) {
            // The border is a fixed 1 dp line in the outline color, independent of colorRes.
            setStroke(dpToPx(1), getColorCompat(R.color.work_outline_medium))
        }
    }
}

/**
 * Context 扩展函数：获取颜色（兼容版本）
 */
fun Context.getColorCompat(colorRes: Int): Int {
    return androidx.core.content.ContextCompat.getColor(this, colorRes)
}

internal fun createContentRow(context: Context): LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        ).apply {
            val horizontalMargin = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
            // Side margins come from a dimension resource; top and bottom use 4 dp each.
            setMargins(horizontalMargin, context.dpToPx(4), horizontalMargin, context.dpToPx(4))
        }
    }
}

/*
 * Caps the widths of a primary and an optional secondary text view on each measure pass, so that
 * the row's other children keep their space. It adds up the margins and widths of the children
 * other than the two texts. Whatever width remains is then given to the texts, either split
 * between both or capped for the primary text alone, before the normal LinearLayout measure runs.
 */
package com.galnetra.work.widget

import android.content.Context
import android.text.Layout
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.galnetra.android.app.R
import kotlin.math.roundToInt

class ConnectorAccountEntryLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val primaryTextView = findViewById<TextView>(R.id.compose_connector_primary_text)
        val secondaryTextView = findViewById<TextView>(R.id.compose_connector_secondary_text)
        val showSecondary = secondaryTextView.visibility != GONE
        // Treats the last child as the trailing icon. It gets a 4dp start margin only when the
        // secondary text is hidden.
        val iconParams = getChildAt(childCount - 1).layoutParams as LayoutParams
        iconParams.marginStart = if (showSecondary) 0 else dp(4)
        // Resolving the layout direction turns the start margin into a left or right margin before
        // it is measured.
        iconParams.resolveLayoutDirection(layoutDirection)

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // When the width is UNSPECIFIED there is no parent limit, so only primaryLimit can bound
        // the budget.
        val totalWidth = if (widthMode == MeasureSpec.UNSPECIFIED) {
            Int.MAX_VALUE
        } else {
            (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
        }
        val primaryLimit = if (showSecondary) {
            // With the secondary text shown, the whole row is held to 200dp plus the icon's layout
            // width.
            dp(200) + iconParams.width
        } else {
            Int.MAX_VALUE
        }
        val budget = minOf(totalWidth, primaryLimit)

        // Width taken by margins and by every child other than the two text views
        var fixedWidth = 0
        var primaryCountWidth = 0
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == GONE) continue
            val params = child.layoutParams as LayoutParams
            val margins = params.marginStart + params.marginEnd
            fixedWidth += margins
            if (child === primaryTextView || child === secondaryTextView) continue
            // Other TextViews count at their full single-line width. Any other view counts at its
            // layout-param width.
            val childWidth = if (child is TextView) {
                desiredTextWidth(child)
            } else {
                params.width
            }
            fixedWidth += childWidth
            if (child.id == R.id.compose_connector_primary_count) {
                // The count's width is kept together with its margins because the 220dp cap below
                // is shared with the primary text.
                primaryCountWidth = childWidth + margins
            }
        }

        val availableTextWidth = (budget - fixedWidth).coerceAtLeast(0)
        if (showSecondary) {
            // Primary text gets at most half, unless the secondary text needs less than its half
            val primaryDesired = desiredTextWidth(primaryTextView)
            val secondaryDesired = desiredTextWidth(secondaryTextView)
            val halfWidth = availableTextWidth / 2
            // Example: available 300, so half is 150. If primary needs 200 and secondary needs 80,
            // primary is over its half but secondary fits in 150, so primary gets 300 - 80 = 220
            // and secondary gets 80. If both need more than their halves, each gets 150.
            val primaryWidth = if (primaryDesired <= halfWidth) {
                primaryDesired
            } else if (secondaryDesired <= availableTextWidth - halfWidth) {
                availableTextWidth - secondaryDesired
            } else {
                halfWidth
            }
            // maxWidth is set only when it changes, because setting it requests another layout
            // while the view is being measured.
            if (primaryTextView.maxWidth != primaryWidth) primaryTextView.maxWidth = primaryWidth
            val secondaryWidth = availableTextWidth - primaryWidth
            if (secondaryTextView.maxWidth != secondaryWidth) secondaryTextView.maxWidth = secondaryWidth
        } else {
            // Without a secondary text, the primary text and the count together stay within 220dp
            // and within the space that is left.
            val textBudget = minOf(
                (dp(220) - primaryCountWidth).coerceAtLeast(0),
                availableTextWidth
            )
            if (primaryTextView.maxWidth != textBudget) primaryTextView.maxWidth = textBudget
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun desiredTextWidth(textView: TextView): Int {
        // Takes the unwrapped single-line width of the text, rounded up, and adds the compound
        // padding so the result is a full view width.
        return kotlin.math.ceil(Layout.getDesiredWidth(textView.text, textView.paint).toDouble())
            .toInt() + textView.compoundPaddingLeft + textView.compoundPaddingRight
    }

    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).roundToInt()
    }
}

/*
 * Builds the menu in code on each show() call: a vertical list with a rounded surface background,
 * wrapped in a focusable PopupWindow that closes on outside touches. Each item becomes one text
 * row with its icon at the start. Tapping a row dismisses the popup before running that item's
 * action. The list is measured without constraints before showing, so its size can be used to
 * place the popup.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R

/**
 * A small pop-up menu of icon and title rows shown above a long-pressed view; picking a row
 * closes the menu and runs the row's action.
 */
class ActionMenu(private val context: Context) {

    class ActionMenuItem(val title: String, val iconRes: Int, val onClick: () -> Unit)

    fun show(anchor: View, items: List<ActionMenuItem>) {
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(ContextCompat.getColor(context, R.color.accio_surface_2))
                cornerRadius = 12.dpToPx
            }
        }
        val popup = PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            elevation = 16f
        }
        val padding = 12.dpToPx.toInt()
        for (item in items) {
            list.addView(TextView(context).apply {
                text = item.title
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padding, padding, padding * 2, padding)
                setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconRes, 0, 0, 0)
                compoundDrawablePadding = padding / 2
                setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
                setOnClickListener {
                    popup.dismiss()
                    item.onClick()
                }
            })
        }
        /**
         * Without this measure, measuredWidth and measuredHeight read 0 and the offsets ignore the
         * menu's size. For example, an anchor 300 wide and 100 tall with a list 200 by 150 gives x
         * 100, which lines up the right edges, and y -250, which moves the menu from below the
         * anchor to fully above it.
         */
        list.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // Above the anchor, aligned to its end.
        popup.showAsDropDown(anchor, anchor.width - list.measuredWidth, -(anchor.height + list.measuredHeight), Gravity.START)
    }
}

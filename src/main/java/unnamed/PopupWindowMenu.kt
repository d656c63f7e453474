/*
 * Each show() builds a fresh vertical list of rows from items, wraps it in a focusable PopupWindow
 * 180 dp wide and places it near the right edge of the anchor's root view, just below the anchor.
 * Tapping a row closes the window and then runs that item's onTap. popupWindow holds the shown
 * window so that rows and dismiss() can close it. items must be set before show() is called.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R

/** Lightweight popup menu built on PopupWindow. */
 class PopupWindowMenu(private val context: Context) {

    /**
     * This holds the last window show() created, and row taps and dismiss() close this one.
     */
    private var popupWindow: PopupWindow? = null

    class PopupMenuItem(
        val title: String,
        val iconRes: Int? = null,
        val tintColorRes: Int? = null,
        val onTap: () -> Unit
    )

    var items: List<PopupMenuItem> = emptyList()

    fun dismiss() {
        popupWindow?.dismiss()
        popupWindow = null
    }

    private val density get() = context.resources.displayMetrics.density

    /**
     * Rounds to the nearest pixel: at density 2.75, 44 dp gives 44 × 2.75 + 0.5 = 121.5, which
     * truncates to 121 px.
     */
    private fun dpToPx(dp: Int) = (dp * density + 0.5f).toInt()

    private fun createItemView(
        title: String,
        iconRes: Int?,
        tintColorRes: Int?,
        onTap: () -> Unit
    ): View {
        // Without a tint, icon and label both use accio_on_primary, so a row always has one color.
        val resolvedTintColorRes = tintColorRes ?: R.color.accio_on_primary
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(44)
            )
            setPadding(dpToPx(16), 0, dpToPx(16), 0)
            isClickable = true
            isFocusable = true

            // Resolves the theme's selectable background so the row shows touch feedback;
            // resolveAttribute fills outValue with its resource id.
            val outValue = TypedValue()
            context.theme.resolveAttribute(
                android.R.attr.selectableItemBackground,
                outValue, true
            )
            setBackgroundResource(outValue.resourceId)

            setOnClickListener {
                // The menu closes before the action runs, so it is gone even if onTap throws.
                popupWindow?.dismiss()
                onTap()
            }
        }

        if (iconRes != null) {
            val icon = ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    dpToPx(20),
                    dpToPx(20)
                ).apply { marginEnd = dpToPx(12) }
                setImageResource(iconRes)
                imageTintList = ContextCompat.getColorStateList(context, resolvedTintColorRes)
            }
            row.addView(icon)
        }

        val text = TextView(context).apply {
            this.text = title
            setTextColor(ContextCompat.getColor(context, resolvedTintColorRes))
            textSize = 14f
        }
        row.addView(text)

        return row
    }

    fun show(anchor: View) {
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(context, R.drawable.bg_popup_settings)
            setPadding(0, dpToPx(8), 0, dpToPx(8))
        }

        items.forEach { item ->
            container.addView(
                createItemView(item.title, item.iconRes, item.tintColorRes) { item.onTap() }
            )
        }

        // The fourth argument makes the window focusable, so together with isOutsideTouchable a
        // back press or an outside touch dismisses it.
        popupWindow = PopupWindow(
            container,
            dpToPx(180),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).also {
            // A transparent window background leaves only the container's bg_popup_settings
            // drawing visible.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The 8 dp elevation is converted to pixels: at density 3 the shadow elevation is 24
            // px.
            it.elevation = 8f * density
            it.isOutsideTouchable = true
        }

        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        val rootView = anchor.rootView
        // This must equal the width given to the PopupWindow, or x would misplace the menu.
        val popupWidth = dpToPx(180)
        val screenWidth = rootView.width
        val margin = dpToPx(12)

        // Right-aligned with a 12 dp margin: for a 1080 px root at density 3, x = 1080 − 540 − 36
        // = 504. maxOf keeps x at 0 when the root is narrower than the menu plus margin.
        val x = maxOf(0, screenWidth - popupWidth - margin)
        // Uses the anchor's window position: its bottom edge plus an 8 dp gap. The anchor's
        // horizontal position is not used.
        val y = location[1] + anchor.height + dpToPx(8)

        // With TOP|START gravity on the root view, x and y are offsets from the window's top-left
        // corner.
        popupWindow?.showAtLocation(rootView, Gravity.TOP or Gravity.START, x, y)
    }
}

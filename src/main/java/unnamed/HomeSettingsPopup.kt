/*
 * Builds a settings popup from the popup_home_settings layout and pins it to the right edge of the
 * root view, just below the anchor. Each show call inflates a new view and window, shows or hides
 * the device-management row, and wires the three group-by rows, ticking the one that matches
 * currentGroupBy. Every row click first dismisses the window and then runs its callback. A
 * group-by change is only reported when the tapped option differs from the current one. Width is
 * measured before showing so the horizontal offset can be computed.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import com.galnetra.android.app.R
import com.galnetra.work.home.model.SidebarGroupBy

/**
 * Home 页设置菜单弹窗：宽度自适应内容。
 * - 按需隐藏一级分组选项
 */
internal class HomeSettingsPopup(
    private val context: Context,
    private val currentGroupBy: SidebarGroupBy,
    private val onDeviceManagementClick: (() -> Unit)? = null,
    private val onGroupByChanged: (SidebarGroupBy) -> Unit,
    private val showDeviceManagement: Boolean = true,
    private val hiddenGroupBys: Set<SidebarGroupBy> = emptySet(),
) {

    /**
     * Replaced on every call to show, so it holds only the most recently created window.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * @param anchor 触发弹窗的子视图，弹窗会优先贴近 anchor 的底部。
     */
    fun show(anchor: View) {
        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.popup_home_settings, null)

        // Focusable with a transparent, non-null background and outside touches enabled, so the
        // window takes focus and taps outside it can dismiss it.
        val popupWindow = PopupWindow(
            contentView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true,
        ).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // 8dp of shadow converted to pixels; at density 2.75 this is 22f.
            elevation = 8f * context.resources.displayMetrics.density
            isOutsideTouchable = true
        }
        // 160dp minimum width; at density 3 this is 480px, and measureWidth below takes this into
        // account.
        contentView.minimumWidth = 160.dpToPx()

        // 设备管理选项：按 showDeviceManagement 显示或隐藏
        contentView.findViewById<View>(R.id.popup_device_management).apply {
            // Hiding with GONE also removes the row's space from the measured width.
            visibility = if (showDeviceManagement) View.VISIBLE else View.GONE
            setOnClickListener {
                popupWindow.dismiss()
                onDeviceManagementClick?.invoke()
            }
        }

        listOf(
            Triple(R.id.popup_group_agent, SidebarGroupBy.AGENT, R.id.popup_group_agent_check),
            Triple(R.id.popup_group_date, SidebarGroupBy.DATE, R.id.popup_group_date_check),
            Triple(R.id.popup_group_project, SidebarGroupBy.PROJECT, R.id.popup_group_project_check),
        ).forEach { (rowId, groupBy, checkId) ->
            val row = contentView.findViewById<View>(rowId)
            // Hidden options are collapsed and skipped, so they get no check mark and no click
            // listener.
            if (groupBy in hiddenGroupBys) {
                row.visibility = View.GONE
                return@forEach
            }
            val check = contentView.findViewById<ImageView>(checkId)
            // INVISIBLE rather than GONE keeps the check's space, so all visible rows stay
            // aligned.
            check.visibility = if (groupBy == currentGroupBy) View.VISIBLE else View.INVISIBLE
            row.setOnClickListener {
                popupWindow.dismiss()
                // Tapping the already selected option only closes the popup.
                if (groupBy != currentGroupBy) {
                    onGroupByChanged(groupBy)
                }
            }
        }
        this.popupWindow = popupWindow

        val anchorHost = anchor.rootView
        val rightPadding = popupMarginDp.dpToPx()
        val estimatedWidth = contentView.measureWidth(anchorHost.width)
        // Right-aligns the popup with a margin; for example root width 1080, measured 480 and a
        // 12dp margin at density 3 (36px) give 564, clamped to 0 if the content is wider.
        val offsetX = (anchorHost.width - estimatedWidth - rightPadding).coerceAtLeast(0)

        val anchorLocation = IntArray(2)
        anchor.getLocationInWindow(anchorLocation)
        // Places the top just under the anchor in window coordinates; an anchor at y 200 with
        // height 96 gives 296.
        val offsetY = anchorLocation[1] + anchor.height

        popupWindow.showAtLocation(
            anchorHost,
            Gravity.TOP or Gravity.START,
            offsetX,
            offsetY,
        )
    }

    /**
     * Measures against the root width as an upper bound with unbounded height, so the width is
     * known before the window is shown.
     */
    private fun View.measureWidth(maxWidth: Int): Int {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        measure(widthSpec, heightSpec)
        return measuredWidth
    }

    private fun Int.dpToPx(): Int {
        val density = context.resources.displayMetrics.density
        // Adding 0.5f before truncating rounds to the nearest pixel; 12dp at density 2.625 is
        // 31.5, which rounds to 32.
        return (this * density + 0.5f).toInt()
    }

    companion object {
        /**
         * Right-hand margin in dp, converted with dpToPx when computing the offset.
         */
        private const val popupMarginDp = 12
    }
}

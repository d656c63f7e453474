package unnamed

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R

/** Gives a chat list card its row layout: full width, the shared side margins and the tool-item bottom margin. */
object ChatItemLayoutHelper {
    fun applyItemLayoutParams(view: View, context: Context) {
        val resources = context.resources
        val lp = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT,
        )
        lp.marginStart = resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
        lp.marginEnd = resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
        lp.bottomMargin = resources.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)
        view.layoutParams = lp
    }
}

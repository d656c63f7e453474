package unnamed

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.CollapsibleLayout

/** Builds the collapsible row a memory card holder binds into: full width, the shared side and bottom margins. */
object MemoryCardViewFactory {
    fun createView(context: Context): CollapsibleLayout {
        val layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT,
        )
        context.resources.apply {
            val horizontalMargin = getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
            layoutParams.marginStart = horizontalMargin
            layoutParams.marginEnd = horizontalMargin
            layoutParams.bottomMargin = getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)
        }
        return CollapsibleLayout(context).apply {
            this.layoutParams = layoutParams
            setHeaderPaddingHorizontal(0)
        }
    }
}

/** The memory search row is the same collapsible row as a memory card. */
fun Context.createMemorySearchView(): CollapsibleLayout = MemoryCardViewFactory.createView(this)

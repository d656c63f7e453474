package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import com.galnetra.work.aichat.view.CollapsibleLayout

internal class MemorySearchHolder(
    pageTrackInfo: PageTrackInfo,
    collapsibleLayout: CollapsibleLayout
) : CollapsibleViewHolder<MemorySearchItem>(pageTrackInfo, collapsibleLayout) {

    init {
        // The icon is set once, here; bind only refreshes title and result text.
        collapsibleLayout.setIconRes(
            ToolIconHelper.getDrawableForTool("memory_search")
        )
    }

    override fun bind(model: MemorySearchItem) {
        bindContent(model.displayTitle(), model.displayResultText())
    }
}

/*
 * View holder that shows a memory-dream item in a collapsible layout: construction sets the tool
 * icon once, and each bind hands the item's title and result text to the base class for display.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import com.galnetra.work.aichat.view.CollapsibleLayout

class MemoryDreamHolder(
    pageTrackInfo: PageTrackInfo,
    collapsibleLayout: CollapsibleLayout
) : BaseCollapsibleViewHolder<MemoryDreamItem>(pageTrackInfo, collapsibleLayout) {

    init {
        // Set the icon to match the tool
        val iconRes = ToolIconHelper.toolNameToDrawable("memory_dream")
        collapsibleLayout.setIconRes(iconRes)
    }

    override fun onBind(model: MemoryDreamItem) {
        bindContent(
            model.title,
            model.resultContent
        )
    }
}

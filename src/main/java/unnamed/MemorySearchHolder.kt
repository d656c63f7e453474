/*
 * Binds memory search items into a collapsible layout, setting the memory_search tool icon once at
 * construction and each item's title and result on bind.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import com.galnetra.work.aichat.view.CollapsibleLayout

internal class MemorySearchHolder(
    pageTrackInfo: PageTrackInfo,
    collapsibleLayout: CollapsibleLayout
) : BaseCollapsibleViewHolder<MemorySearchItem>(pageTrackInfo, collapsibleLayout) {

    init {
        collapsibleLayout.setIconRes(
            ToolIconHelper.toolNameToDrawable("memory_search")
        )
    }

    override fun onBind(model: MemorySearchItem) {
        bindContent(model.title, model.result)
    }
}

/*
 * Binds a memory lookup item into a collapsible card, setting the card's icon once at creation and
 * showing the item's text and result on each bind.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo

import com.galnetra.work.aichat.view.CollapsibleLayout

class MemoryCardHolder(
    pageTrackInfo: PageTrackInfo,
    collapsibleLayout: CollapsibleLayout
) : BaseCollapsibleViewHolder<MemoryGetItem>(pageTrackInfo, collapsibleLayout) {

    init {
        collapsibleLayout.iconRes = ToolIconHelper.toolNameToDrawable("memory_get")
    }

    override fun onBind(model: MemoryGetItem) {
        bindContent(model.spanned, model.result)
    }
}

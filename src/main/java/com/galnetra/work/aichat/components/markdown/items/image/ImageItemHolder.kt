/*
 * Binds a markdown image item to its view through a loader capped at the given size, and resets
 * the loader on recycle.
 */
package com.galnetra.work.aichat.components.markdown.items.image

import android.alibaba.support.analytics.PageTrackInfo
import com.galnetra.work.aichat.view.AigcLabelImageView
import unnamed.BindableViewHolder
import unnamed.SizedImagePresentation

class ImageItemHolder(
    pageTrackInfo: PageTrackInfo,
    val imageView: AigcLabelImageView,
    maxWidth: Int,
    maxHeight: Int,
) : BindableViewHolder<MarkdownImageItem>(imageView, pageTrackInfo) {

    /**
     * A single loader per holder, reused across every item bound to this view.
     */
    private val binder =
        MarkdownImageLoader(imageView, SizedImagePresentation(maxWidth, maxHeight))

    override fun onBind(model: MarkdownImageItem) {
        binder.load(
            image = model.imageSource,
            itemContext = model.itemContext,
            aiGenerated = model.isAiGenerated,
        )
    }

    override fun onRecycle() {
        // Resets the loader so a recycled view does not show or keep loading the previous item's
        // image.
        binder.reset()
    }
}

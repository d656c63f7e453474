/*
 * Creates holders for reasoning segments. Every view made by one factory shares a single LruCache
 * of expanded flags keyed by string, so these flags outlive any one view and holder.
 */
package com.galnetra.work.aichat.components.reasoning

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.util.LruCache
import android.view.ViewGroup

import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.model.ChatItem

import unnamed.BindableViewHolder

internal class ReasoningViewHolderFactory(
    private val onMarkdownLinkClick: ((String, ChatItem?) -> Unit)?,
) : ViewHolderCreator {
    /**
     * Holds at most 32 entries; when full, the least recently used key is evicted.
     */
    private val expandedCache = LruCache<String, Boolean>(32)

    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo,
    ): BindableViewHolder<*> {
        return ProcessSegmentViewHolder(
            ProcessSegmentView(context, expandedCache),
            pageInfo,
            onMarkdownLinkClick
        )
    }
}

/*
 * Builds a MemorySearchHolder for each request, wrapping a fresh view from
 * context.createMemorySearchView() together with the page tracking info passed in.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup

import com.galnetra.android.recyclerview.base.ViewHolderCreator

/**
 * Factory for MemorySearchHolder.
 */
class TrackedViewHolderCreator : ViewHolderCreator {
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo,
    ): BindableViewHolder<*> = MemorySearchHolder(pageInfo, context.createMemorySearchView())
}

/*
 * Each call builds a MemoryCardHolder around a fresh view from MemoryCardViewFactory, using the
 * given context and page tracking info.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import com.galnetra.android.recyclerview.base.ViewHolderCreator

class SectionViewHolderCreator : ViewHolderCreator {

	override fun createViewHolder(
		context: Context,
		parent: ViewGroup,
		pageInfo: PageTrackInfo
	): BindableViewHolder<*> {
		return MemoryCardHolder(pageInfo, MemoryCardViewFactory.createView(context))
	}
}

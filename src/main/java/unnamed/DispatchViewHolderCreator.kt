/*
 * Builds a content row and wraps it in a ReceptionCardHolder with the page tracking info and the
 * optional dispatch callback; the parent view group is not used.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import com.galnetra.android.recyclerview.base.ViewHolderCreator

class DispatchViewHolderCreator(
    private val dispatch: ((RpcResponder) -> Unit)?,
) : ViewHolderCreator {
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo,
    ): BindableViewHolder<*> {
        val row = createContentRow(context)
        return ReceptionCardHolder(row, pageInfo, dispatch)
    }
}

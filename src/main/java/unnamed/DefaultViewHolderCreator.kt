package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.recyclerview.base.ViewHolderCreator

/**
 * The fallback a ViewHolderManager uses for item classes with no registered creator: an empty,
 * zero-height row that binds nothing, so an unknown item takes no space in the list.
 */
class DefaultViewHolderCreator : ViewHolderCreator {
    override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: PageTrackInfo): BindableViewHolder<*> =
        EmptyViewHolder(
            View(context).apply { layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0) },
            pageInfo,
        )

    private class EmptyViewHolder(itemView: View, pageInfo: PageTrackInfo) : BindableViewHolder<ChatItem2>(itemView, pageInfo) {
        override fun onBind(model: ChatItem2) = Unit
    }
}

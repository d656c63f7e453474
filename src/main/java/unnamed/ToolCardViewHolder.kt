/*
 * A view holder for tool cards that hands the view and page tracking info to BindableViewHolder.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.view.View

class ToolCardViewHolder(
    pageInfo: PageTrackInfo,
    view: View,
) : BindableViewHolder<ChatItem2>(itemView = view, pageTrackInfo = pageInfo) {
    override fun onBind(model: ChatItem2) {
    }
}

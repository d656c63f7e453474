/*
 * Binds an agent header row by showing the agent name and loading its avatar into the round image
 * view.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.view.View
import android.widget.TextView
import com.galnetra.android.image.RoundImageView
import com.galnetra.work.home.util.AccioWorkAvatarLoader

internal class AvatarNameViewHolder(
  itemView: View,
  pageTrackInfo: PageTrackInfo,
  private val avatarView: RoundImageView,
  private val nameView: TextView
) : BindableViewHolder<AgentHeaderItem>(itemView, pageTrackInfo) {

  override fun onBind(model: AgentHeaderItem) {
    nameView.text = model.agentName
    // 24dp avatar size in pixels
    val sizePx = (24 * itemView.resources.displayMetrics.density).toInt()
    AccioWorkAvatarLoader.loadAvatar(
      model.avatarUrl,
      model.avatar,
      model.agentType,
      avatarView,
      sizePx
    )
  }
}

/*
 * Shows one tool line: the tool name after a fixed prefix glyph, plus a description that is hidden
 * when empty.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.view.View
import android.widget.TextView

import androidx.core.view.isVisible

import com.galnetra.android.app.R

class ToolViewHolder(itemView: View, pageTrackInfo: PageTrackInfo) : BindableViewHolder<ToolLineItem>(itemView, pageTrackInfo) {
    val toolName: TextView = itemView.findViewById(R.id.tv_tool_name)
    val toolDesc: TextView = itemView.findViewById(R.id.tv_tool_desc)
    override fun onBind(model: ToolLineItem) {
        toolName.text = "\uD83D\uDD27 ${model.name}"
        // Text is still set when desc is empty, so a reused holder keeps no earlier description.
        toolDesc.isVisible = model.desc.isNotEmpty()
        toolDesc.text = model.desc
    }

}

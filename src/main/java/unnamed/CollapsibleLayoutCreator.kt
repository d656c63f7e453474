package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.view.CollapsibleLayout

/**
 * 以 [CollapsibleLayout] 为容器的卡片 ViewHolder 创建器。
 */
class CollapsibleLayoutCreator : ViewHolderCreator {

    /**
     * 创建以 [CollapsibleLayout] 为外层容器的 [ToolItemViewHolder]
     *
     * @param context 用于资源引用、布局
     * @param parent Adapter 传入的父 ViewGroup
     * @param pageInfo 页面埋点信息
     * @return 创建的 ViewHolder
     */
    override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: PageTrackInfo): BindableViewHolder<*> {
        // 布局尺寸：横向沿用聊天内容左右 margin，底部使用工具卡片间距
        val lp = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The same pixel value is used for both sides so the card stays horizontally centred in
        // the chat column.
        val marginSide = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
        // marginStart and marginEnd follow layout direction, so the inset mirrors correctly in
        // right-to-left layouts.
        lp.marginStart = marginSide
        lp.marginEnd = marginSide
        lp.bottomMargin = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)
        val collapsibleLayout = CollapsibleLayout(context)
        collapsibleLayout.layoutParams = lp
        // 缩进由外层 marginSide 控制，卡片自身 header 不再额外缩进
        collapsibleLayout.setHeaderPaddingHorizontal(0)
        // The RecyclerView.LayoutParams are attached before wrapping, so the holder's item view
        // already has its margins.
        return ToolItemViewHolder(pageInfo, collapsibleLayout)
    }
}

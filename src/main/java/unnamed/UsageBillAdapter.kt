/*
 * Shows a paged list of usage bills in a RecyclerView, followed by a single footer row whose look
 * follows a UsageFooterState. submitList swaps the bills and the footer state together and rebinds
 * everything. The item count and view type add the footer only when bills exist.
 * onCreateViewHolder picks the layout from the view type, and onBindViewHolder dispatches on the
 * holder class. The copy and retry callbacks given to the constructor are passed to the holders.
 */
package unnamed

import android.alibaba.member.subscription.data.model.UserMessageBillItem
import android.alibaba.member.subscription.ui.usage.UsageFooterState
import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R

/**
 * RecyclerView Adapter：区分账单 Item 与列表底部状态行（加载中 / 失败 / 没有更多等），由 [submitList] 驱动分页展示。
 */
class UsageBillAdapter(
    private val formatter: UsageTextFormatter,
    private val onCopyMessageId: (String) -> Unit,
    private val onRetryLoadMore: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter starts with no bills and a HIDDEN footer, so it shows zero rows until submitList
     * is called.
     */
    private var items: List<UserMessageBillItem> = emptyList()
    private var footerState: UsageFooterState = UsageFooterState.HIDDEN

    /** 是否已有账单条目。 */
    fun hasItems(): Boolean = items.isNotEmpty()

    /**
     * Bill rows use view type 0.
     */
    companion object {
        /**
         * 列表尾部分页状态行的 viewType，与 [getItemViewType] 返回值一致。
         */
        private const val VIEW_TYPE_FOOTER = 1
    }

    /** 替换列表数据并刷新尾部；与当前 [items] 内容相等 且 [footerState] 未变化时跳过全表刷新。 */
    @SuppressLint("NotifyDataSetChanged")
    fun submitList(newItems: List<UserMessageBillItem>, newFooterState: UsageFooterState) {
        val footerChanged = footerState != newFooterState
        if (!footerChanged && items == newItems) return
        items = newItems
        footerState = newFooterState
        // A full refresh is used because the footer's position moves whenever the number of bills
        // changes.
        notifyDataSetChanged()
    }

    /**
     * Example: 3 bills give 4 rows with the footer at position 3. With 0 bills there are 0 rows
     * whatever the footer state, so a LOADING or FAILED footer is never shown on an empty list.
     */
    override fun getItemCount(): Int = items.size + if (hasItems()) 1 else 0

    override fun getItemViewType(position: Int): Int {
        return if (hasItems() && position == items.size) VIEW_TYPE_FOOTER else 0
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FooterViewHolder -> holder.bind(footerState)
            is BillViewHolder -> {
                // Every bill row except the last shows its divider. With 3 bills, positions 0 and
                // 1 get a divider and position 2 does not.
                holder.bind(items[position], formatter, onCopyMessageId, position < items.size - 1)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_FOOTER) {
            // The retry callback is attached once, when the holder is created, and stays in place
            // across rebinds.
            FooterViewHolder(inflater.inflate(R.layout.item_usage_list_footer, parent, false), onRetryLoadMore)
        } else {
            BillViewHolder(inflater.inflate(R.layout.item_usage_message_bill, parent, false))
        }
    }

    private class FooterViewHolder(
        itemView: View,
        onRetry: () -> Unit,
    ) : RecyclerView.ViewHolder(itemView) {
        private val loadingView: View = itemView.findViewById(R.id.layout_loading_more)
        private val loadFailedView: View = itemView.findViewById(R.id.layout_load_failed)
        private val noMoreView: View = itemView.findViewById(R.id.tv_no_more)

        init {
            itemView.findViewById<TextView>(R.id.tv_retry).setOnClickListener { onRetry() }
        }

        fun bind(footerState: UsageFooterState) {
            // For HIDDEN the footer collapses to height 0 and is also made invisible. Every other
            // state restores wrap-content height.
            itemView.layoutParams = itemView.layoutParams.apply {
                height = if (footerState == UsageFooterState.HIDDEN) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
            }
            itemView.visibility = if (footerState == UsageFooterState.HIDDEN) View.INVISIBLE else View.VISIBLE
            // In a non-hidden state only the matching child is visible. LOADING, FAILED and
            // NO_MORE each show just their own view, and HIDDEN leaves all three gone.
            loadingView.visibility = if (footerState == UsageFooterState.LOADING) View.VISIBLE else View.GONE
            loadFailedView.visibility = if (footerState == UsageFooterState.FAILED) View.VISIBLE else View.GONE
            noMoreView.visibility = if (footerState == UsageFooterState.NO_MORE) View.VISIBLE else View.GONE
        }
    }

    private class BillViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val sceneView: TextView = itemView.findViewById(R.id.tv_scene)
        private val copyIcon: ImageView = itemView.findViewById(R.id.iv_copy_message_id)
        private val consumedCreditView: TextView = itemView.findViewById(R.id.tv_consumed_credit)
        private val refundCreditView: TextView = itemView.findViewById(R.id.tv_refund_credit)
        private val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
        private val dividerView: View = itemView.findViewById(R.id.v_divider)

        fun bind(
            item: UserMessageBillItem,
            formatter: UsageTextFormatter,
            onCopyMessageId: (String) -> Unit,
            showDivider: Boolean,
        ) {
            // INVISIBLE rather than GONE keeps the last row the same height as rows with a
            // divider.
            dividerView.visibility = if (showDivider) View.VISIBLE else View.INVISIBLE
            sceneView.text = formatter.getUseSceneLabel(item.useScene)
            val messageId = item.messageId.orEmpty()
            // A null or empty id hides the copy icon and removes its listener, so a recycled view
            // cannot copy the id of the row it showed before.
            if (messageId.isEmpty()) {
                copyIcon.visibility = View.GONE
                copyIcon.setOnClickListener(null)
            } else {
                copyIcon.visibility = View.VISIBLE
                copyIcon.setOnClickListener { onCopyMessageId(messageId) }
            }
            consumedCreditView.text = formatter.formatNegativeAmount(item.consumedCredit)
            val refundCredit = formatter.formatPositiveAmount(item.refoundCredit)
            // When formatPositiveAmount returns null the refund line is hidden. Otherwise its
            // result is passed through formatRefund.
            if (refundCredit == null) {
                refundCreditView.visibility = View.GONE
            } else {
                refundCreditView.visibility = View.VISIBLE
                refundCreditView.text = formatter.formatRefund(refundCredit)
            }
            val subtitle = formatter.buildSubtitle(item.billDate, item.modelName)
            subtitleView.text = subtitle
            // An empty subtitle collapses the view so it takes no space.
            subtitleView.visibility = if (subtitle.isEmpty()) View.GONE else View.VISIBLE
        }
    }

}

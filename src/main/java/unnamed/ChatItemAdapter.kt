/*
 * Feeds chat items to a RecyclerView and keeps `items` in step with the change notifications it
 * sends. `updateItemsDiffed` looks at the incoming list and picks one of two paths. If the list
 * only grows and every existing item is unchanged, it takes a streaming path that sends playback
 * payloads and append inserts. Otherwise `setItems` runs a full DiffUtil pass through
 * `ItemDiffCallback`. The payload overload of `onBindViewHolder` then does a partial rebind only
 * for markdown items. Holders come from `viewHolderManager`, and `applyHorizontalInset` sets their
 * margins once, at creation.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.aichat.view.CollapsibleLayout

class ChatItemAdapter(
    val pageTrackInfo: PageTrackInfo,
    val viewHolderManager: ViewHolderManager,
    private val onViewBound: ((BindableViewHolder<BaseItemModel>, BaseItemModel) -> Unit)? = null,
) : RecyclerView.Adapter<BindableViewHolder<BaseItemModel>>() {

    /**
     * Backs every count and position the adapter reports, so each change to it is paired with a
     * notify call.
     */
    val items = mutableListOf<BaseItemModel>()

    fun updateItemsDiffed(newItems: List<BaseItemModel>) {
        // The streaming path below reads `newItems` at every old index, so it needs the new list
        // to be at least as long as the old one.
        if (newItems.size < items.size) {
            setItems(newItems)
            return
        }
        // If the list did not shrink and every old item is unchanged at its index, apply streaming updates.
        // Otherwise `setItems`
        for (idx in items.indices) {
            if (items[idx] === newItems[idx]) continue

            // A markdown item that is a new instance still counts as unchanged here if its render
            // key, text and context all match.
            if (items[idx] is MarkdownTextItem && newItems[idx] is MarkdownTextItem) {
                val old = items[idx] as MarkdownTextItem
                val new = newItems[idx] as MarkdownTextItem
                if (old.renderKey == new.renderKey
                    && old.renderText == new.renderText
                    && old.itemContext == new.itemContext
                ) {
                    continue
                }
            }

            setItems(newItems)
            return
        }

        val oldCount = items.size
        // Worked out before `items` is replaced. Indexes holding identical or equal items are left
        // out.
        val changedIndexes = items.indices.filter { i -> items[i] != newItems[i] }
        items.clear()
        items.addAll(newItems)
        // Example: with 3 old items and 5 new ones where only index 2 differs by equals, this
        // sends a playback change at 2, then an insert of 2 rows at 3.
        changedIndexes.forEach { idx ->
            notifyItemChanged(idx, PAYLOAD_PLAY_BACK)
        }
        if (newItems.size > oldCount) {
            notifyItemRangeInserted(oldCount, newItems.size - oldCount)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return viewHolderManager.getViewType(items[position])
    }

    override fun onBindViewHolder(holder: BindableViewHolder<BaseItemModel>, position: Int) {
        val item = items[position]
        holder.bind(item)
        onViewBound?.invoke(holder, item)
        // Keeps the root view's tag pointing at the item that was just bound.
        holder.itemView.setTag(R.id.tag_chat_item, item)
    }

    override fun onBindViewHolder(
        holder: BindableViewHolder<BaseItemModel>,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // Only playback payloads allow a partial rebind.
        if (payloads.isNotEmpty() && payloads.any { it != PAYLOAD_PLAY_BACK }) {
            onBindViewHolder(holder, position)
            return
        }

        // Only markdown items get a partial rebind; other items with a playback payload fall
        // through to a full bind.
        if (payloads.isNotEmpty() && items[position] is MarkdownTextItem) {
            holder.bindWithPayload(items[position], PAYLOAD_PLAY_BACK)
            // Set again because the item instance at this position may have been replaced.
            holder.itemView.setTag(R.id.tag_chat_item, items[position])
            return
        }
        onBindViewHolder(holder, position)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): BindableViewHolder<BaseItemModel> {
        // The cast is unchecked, so a wrong holder type only fails when it is used.
        val holder = viewHolderManager.createViewHolder2(viewType, parent.context, parent, pageTrackInfo)
            as BindableViewHolder<BaseItemModel>
        applyHorizontalInset(holder, parent)
        return holder
    }

    override fun onViewRecycled(holder: BindableViewHolder<BaseItemModel>) {
        super.onViewRecycled(holder)
        holder.onRecycle()
    }

    fun setItems(newItems: List<BaseItemModel>) {
        // A snapshot is needed because `items` is cleared before the diff result is dispatched.
        val oldItems = items.toList()
        val diffCallback = ItemDiffCallback(oldItems, newItems)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        items.clear()
        items.addAll(newItems)
        // Dispatched after `items` holds the new list, so the counts RecyclerView reads match the
        // updates.
        diffResult.dispatchUpdatesTo(this)
    }

    companion object {
        internal const val PAYLOAD_PLAY_BACK = "playback"
    }

    class ItemDiffCallback(
        private val oldItems: List<BaseItemModel>,
        private val newItems: List<BaseItemModel>,
    ) : DiffUtil.Callback() {

        override fun areItemsTheSame(oldIdx: Int, newIdx: Int): Boolean {
            val old = oldItems[oldIdx] as? ChatItem
            val new = newItems[newIdx] as? ChatItem

            // Items without a render key only match at the same position with the same class
            if (old?.renderKey == null && new?.renderKey == null) {
                // Example: two key-less items of the same class at indexes 1 and 2 are treated as
                // different items.
                return oldIdx == newIdx && oldItems[oldIdx]::class.java == newItems[newIdx]::class.java
            }
            // A key on only one side, or keys on items of different classes, never match.
            return old?.renderKey == new?.renderKey && old?.let { it::class.java } == new?.let { it::class.java }
        }

        override fun areContentsTheSame(oldIdx: Int, newIdx: Int): Boolean {
            val old = oldItems[oldIdx] as? ChatItem
            val new = newItems[newIdx] as? ChatItem
            // A different itemContext marks the contents as changed without calling equals.
            if (old is ChatItem && new is ChatItem && old.itemContext != new.itemContext) {
                return false
            }
            return oldItems[oldIdx] == newItems[newIdx]
        }

        override fun getOldListSize(): Int = oldItems.size

        override fun getNewListSize(): Int = newItems.size
    }

    /** Applies the horizontal inset (and, for some cards, the icon-title spacing) to a
     *  freshly-created holder's root view. */
    fun applyHorizontalInset(
        holder: BindableViewHolder<*>,
        parent: ViewGroup,
    ) {
        val view = holder.itemView
        // Roots other than CollapsibleLayout keep their own margins.
        if (view !is CollapsibleLayout) return
        // An inset tagged on the parent takes precedence over the per-card defaults.
        val tagInset = parent.getTag(R.id.tag_cot_horizontal_inset) as? Int
        val margin = when {
            tagInset != null -> tagInset
            holder is SessionsSpawnViewHolder -> {
                view.setIconTitleSpacing(Dimens.iconTitleSpacing())
                Dimens.horizontalMargin()
            }
            holder is AskUserViewHolder -> {
                view.setIconTitleSpacing(Dimens.iconTitleSpacing())
                Dimens.horizontalMargin()
            }
            else -> parent.resources.getDimensionPixelOffset(R.dimen.work_aichat_cot_horizontal_margin)
        }
        // If the root has no margin params, nothing is applied, not even the icon-title spacing
        // set above.
        val mlp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        mlp.marginStart = margin
        mlp.marginEnd = margin
        // Vertical margins are reset to zero whenever the horizontal inset is applied.
        mlp.topMargin = 0
        mlp.bottomMargin = 0
        // Assigning the params back makes the view request a new layout.
        view.layoutParams = mlp
    }
}

/*
 * A RecyclerView adapter that shows a strip of square artifact thumbnails and reports taps on
 * them. Callers push each new list through updateItems along with the conversation and round it
 * belongs to. The adapter keeps that pair so DiffUtil can match rows only within one round; after
 * a round change every old row is removed and every new row is inserted. Binding passes
 * onThumbnail to the tile, and each holder's click listener looks up the current ref by its
 * adapter position.
 */
package unnamed

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.work.aichat.components.artifacts.ArtifactThumbnailView

internal class ArtifactThumbnailAdapter(
    private val onThumbnail: ((ArtifactRef) -> MarkdownImageSource)?,
    private val onImageClick: (ArtifactRef) -> Unit
) : RecyclerView.Adapter<ArtifactThumbnailAdapter.ThumbnailViewHolder>() {

    /**
     * Converted to pixels once and used both as the tile's own size and as its layout width and
     * height, so every tile is a 72dp square.
     */
    private val tileSize = AppUtils.dpToPx(72).toInt()
    private val spacing = AppUtils.dpToPx(8)
    private var conversationId: String? = null
    private var roundId: String? = null
    private var items: List<ArtifactRef> = emptyList()

    private fun isSameRound(conversationId: String, roundId: String): Boolean {
        return this.conversationId == conversationId && this.roundId == roundId
    }

    override fun onBindViewHolder(holder: ThumbnailViewHolder, position: Int) {
        val ref = items[position]
        holder.thumbnail.bind(ref, onThumbnail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailViewHolder {
        val tile = ArtifactThumbnailView(parent.context, tileSize, spacing)
        tile.layoutParams = RecyclerView.LayoutParams(tileSize, tileSize)
        return ThumbnailViewHolder(tile)
    }

    /**
     * Lets the tile release what bind set up before RecyclerView reuses it for another ref.
     */
    override fun onViewRecycled(holder: ThumbnailViewHolder) {
        holder.thumbnail.recycle()
        super.onViewRecycled(holder)
    }

    /**
     * Returns false and dispatches nothing when the round is unchanged and the list is equal; for
     * example, the same round with [a, b] followed by [a, b] is a no-op. The diff runs against the
     * old list before the fields are replaced. items must hold the new list before
     * dispatchUpdatesTo, because the notifications it sends lead to getItemCount and
     * onBindViewHolder reading items.
     */
    fun updateItems(conversationId: String, roundId: String, refs: List<ArtifactRef>): Boolean {
        val sameRound = isSameRound(conversationId, roundId)
        if (sameRound && items == refs) {
            return false
        }
        val oldItems = items
        val newItems = refs.toList()
        val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(oldItems, newItems, sameRound))
        this.conversationId = conversationId
        this.roundId = roundId
        items = newItems
        diffResult.dispatchUpdatesTo(this)
        return true
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ThumbnailViewHolder(tile: ArtifactThumbnailView) : RecyclerView.ViewHolder(tile) {
        val thumbnail: ArtifactThumbnailView = tile
        init {
            tile.setOnClickListener {
                // The position can be NO_POSITION while an update is pending, and getOrNull covers
                // a position past the current list, so a late tap is ignored instead of throwing.
                val position = bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                val ref = items.getOrNull(position) ?: return@setOnClickListener
                onImageClick(ref)
            }
        }
    }

    private class ItemDiffCallback(
        private val oldList: List<ArtifactRef>,
        private val newList: List<ArtifactRef>,
        private val sameRound: Boolean,
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        // Items are only matched within the same conversation round
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            sameRound && oldList[oldItemPosition].displayName == newList[newItemPosition].displayName

        /**
         * Compares the whole ArtifactRef by equality, so a row with the same displayName but
         * changed data is rebound in place rather than replaced.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition] == newList[newItemPosition]
    }
}

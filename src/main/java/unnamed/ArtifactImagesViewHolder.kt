/*
 * Shows one artifact card. If the first display item is an image strip, it fills a horizontal
 * thumbnail list. It then fills up to three fixed file rows from the display items after the
 * strip, and shows the show-all link and its separator when the item reports overflow. A thumbnail
 * tap goes through dispatchArtifactTap, a file-row tap goes straight to onArtifactTapped, and the
 * show-all link passes the bound model to onShowAllTapped. The adapter and decoration are built
 * once per holder, and each bind swaps the adapter's items rather than the adapter.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.graphics.Rect
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.galnetra.android.image.RoundImageView

class ArtifactImagesViewHolder(
    itemView: View,
    pageTrackInfo: PageTrackInfo,
    private val onArtifactTapped: ((ArtifactRef) -> Unit)?,
    private val onShowAllTapped: ((ArtifactCardItem) -> Unit)?,
    private val onThumbnail: ((ArtifactRef) -> MarkdownImageSource)? = null,
    private val onImageTapped: ((ArtifactRef, ArtifactCardItem) -> Unit)? = null,
) : BindableViewHolder<ArtifactCardItem>(itemView, pageTrackInfo) {

    private val artifactRecycler =
        itemView.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.artifact_images)!!
    private val layoutManager =
        androidx.recyclerview.widget.LinearLayoutManager(
            itemView.context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
    private val adapter = ArtifactThumbnailAdapter(onThumbnail) { ref -> dispatchArtifactTap(ref) }
    /**
     * Adds 8dp after each thumbnail except the last: on the left in RTL, on the right otherwise.
     * With three items, positions 0 and 1 get the gap and position 2 gets none.
     */
    private val itemDecoration = object : RecyclerView.ItemDecoration() {
        private val spacingPx = AppUtils.dpToPx(8).toInt()

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            outRect.set(0, 0, 0, 0)
            val position = parent.getChildAdapterPosition(view)
            // Views without an adapter position get no offset. The last-item check reads this
            // holder's adapter count, so offsets follow the current item list.
            if (position == RecyclerView.NO_POSITION || position >= adapter.itemCount - 1) {
                return
            }
            val isRtl = parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
            if (isRtl) {
                outRect.left = spacingPx
            } else {
                outRect.right = spacingPx
            }
        }
    }
    private val rows = listOf(
        ArtifactFileRow(
            R.id.artifact_file_row_1,
            R.id.artifact_file_separator_1
        ),
        ArtifactFileRow(
            R.id.artifact_file_row_2,
            R.id.artifact_file_separator_2
        ),
        ArtifactFileRow(
            R.id.artifact_file_row_3,
            R.id.artifact_file_separator_3
        )
    )
    private val showAllView = itemView.findViewById<View>(R.id.artifact_show_all)!!
    private val showAllSeparator = itemView.findViewById<View>(R.id.artifact_show_all_separator)!!

    init {
        artifactRecycler.layoutManager = layoutManager
        artifactRecycler.setHasFixedSize(true)
        artifactRecycler.itemAnimator = null
        artifactRecycler.addItemDecoration(itemDecoration)
        showAllView.setOnClickListener { view -> onShowAllClicked(view) }
    }

    fun onShowAllClicked(view: View) {
        val model = this.model
        if (model != null) {
            model.let { item ->
                onShowAllTapped?.invoke(item)
            }
        }
    }

    /**
     * Uses onImageTapped, which also receives the bound card, when both it and a model exist.
     * Otherwise it falls back to onArtifactTapped, and does nothing when that is null.
     */
    private fun dispatchArtifactTap(artifactRef: ArtifactRef) {
        val model = model
        if (model != null && onImageTapped != null) {
            onImageTapped.invoke(artifactRef, model)
        } else {
            onArtifactTapped?.invoke(artifactRef)
        }
    }

    override fun onBind(model: ArtifactCardItem) {
        val item = model
        val displayItems = item.displayItems
        val imageStrip = displayItems.firstOrNull() as? ChatListRow.ImageStrip
        val hasImages = imageStrip != null
        val conversationId = item.itemContext.conversationId
        // Stops any fling left over from the card this recycled holder showed before.
        artifactRecycler.stopScroll()
        if (imageStrip != null) {
            val itemsChanged = adapter.updateItems(conversationId, item.roundId, imageStrip.refs)
            // The adapter is attached once and kept while images are shown, so rebinds reuse its
            // views.
            if (artifactRecycler.adapter == null) {
                artifactRecycler.adapter = adapter
            }
            // Offsets depend on which item is last, so they are recomputed whenever updateItems
            // reports a change.
            if (itemsChanged) {
                artifactRecycler.invalidateItemDecorations()
            }
            // Resets any scroll position carried over from an earlier card.
            layoutManager.scrollToPositionWithOffset(0, 0)
        } else {
            // Without images the adapter is detached and its items are replaced by an empty list.
            if (artifactRecycler.adapter != null) {
                artifactRecycler.adapter = null
            }
            adapter.updateItems(conversationId, item.roundId, emptyList())
        }
        // 0 and 8 are View.VISIBLE and View.GONE.
        artifactRecycler.setVisibility(if (hasImages) 0 else 8)

        // File rows read the display items after the image strip. With [ImageStrip, FileRow a,
        // FileRow b], the three rows read indices 1, 2 and 3, so the third row gets null and is
        // hidden. An item that is not a file row also hides its row.
        val fileRowOffset = if (hasImages) 1 else 0
        rows.forEachIndexed { index, row ->
            val itemIndex = index + fileRowOffset
            val reference = displayItems.getOrNull(itemIndex)
            val fileRow = reference as? ChatListRow.FileRow
            // The separator shows only for item indexes above 0, so without an image strip the
            // first row has none.
            row.bind(fileRow?.ref, itemIndex > 0)
        }
        showAllView.visibility = if (item.hasOverflow()) View.VISIBLE else View.GONE
        showAllSeparator.visibility = if (item.hasOverflow()) View.VISIBLE else View.GONE
    }

    /**
     * Wraps one fixed file row and its separator, found by id. It caches the bound name and icon
     * id so that repeated binds skip unchanged text and image updates.
     */
    private inner class ArtifactFileRow(rowId: Int, separatorId: Int) {
        private val rowView = itemView.findViewById<View>(rowId)!!
        private val separatorView = itemView.findViewById<View>(separatorId)!!
        private val iconView = rowView.findViewById<RoundImageView>(R.id.artifact_file_icon)!!
        private val nameView = rowView.findViewById<TextView>(R.id.artifact_file_name)!!
        private var artifact: ArtifactRef? = null
        private var boundName: String? = null
        private var iconResId = 0

        init {
            rowView.setOnClickListener { view -> handleRowClick(view) }
        }

        private fun handleRowClick(view: View) {
            artifact?.let { ref -> onArtifactTapped?.invoke(ref) }
        }

        /**
         * A null reference hides the row and its separator and clears the click target, but leaves
         * the cached name and icon as they were.
         */
        fun bind(artifactRef: ArtifactRef?, showSeparator: Boolean) {
            artifact = artifactRef
            rowView.setVisibility(if (artifactRef != null) 0 else 8)
            separatorView.setVisibility(if (artifactRef != null && showSeparator) 0 else 8)
            artifactRef?.let { ref ->
                val fileName = ref.fileName
                if (boundName != fileName) {
                    nameView.text = fileName
                    boundName = fileName
                }
                val nextIcon = FileIconResolver.getIconResource(fileName)
                if (iconResId != nextIcon) {
                    iconView.setImageResource(nextIcon)
                    iconResId = nextIcon
                }
            }
        }
    }
}

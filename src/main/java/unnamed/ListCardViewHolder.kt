package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import androidx.recyclerview.widget.RecyclerView

/**
 * List Card ViewHolder
 *
 * Displays image list with a RecyclerView
 */
class ListCardViewHolder(
    pageTrackInfo: PageTrackInfo,
    private val recyclerView: RecyclerView
) : BindableViewHolder<ImageListItem>(recyclerView, pageTrackInfo) {

    /**
     * Created once per holder; each bind passes the new image list and loading flag to this same
     * adapter.
     */
    private val adapter = AigcImageAdapter()

    init {
        recyclerView.adapter = adapter
    }

    override fun onBind(model: ImageListItem) {
        // Update adapter with image data and loading state
        adapter.setImages(model.imageUrls, model.isAiGenerated)
    }
}

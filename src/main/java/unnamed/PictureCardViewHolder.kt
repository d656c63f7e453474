/*
 * Shows a floor section as a title above a horizontal strip of picture thumbnails, and opens a
 * picture modal when the whole item is tapped. The constructor wires the click listener, layout
 * manager and adapter once. bind then refreshes the title and gives the adapter the section's
 * first ten picture URLs on each rebind.
 */
package unnamed

import android.alibaba.image.sdk.pojo.CacheFile
import android.alibaba.support.analytics.PageTrackInfo
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.galnetra.android.product.detail.floor.picture.PictureModalFragment

internal class PictureCardViewHolder(
    itemView: View,
    context: FloorContext,
    pageTrackInfo: PageTrackInfo,
) : AbstractFloorViewHolder<FloorSection>(itemView, context, pageTrackInfo) {

    private val titleView: TextView = itemView.findViewById(R.id.tv_title)
    private val picturesRecycler = itemView.findViewById<RecyclerView>(R.id.recycler_view_pictures)
    private val adapter = PictureGridAdapter()

    companion object {
        // The tap only goes through while the holder has a model, because toCacheFiles returns
        // null only for a null model. The tapped view is not used.
        private fun onItemClick(holder: PictureCardViewHolder, view: View) {
            if (holder.toCacheFiles(holder.model) != null) {
                holder.openPictureModal()
            }
        }

    }

    init {
        itemView.setOnClickListener { onItemClick(this, it) }
        picturesRecycler.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        picturesRecycler.adapter = adapter
    }

    override fun bind(model: FloorSection) {
        super.bind(model)
        titleView.text = model.title
        // Only the first ten URLs are shown, while a shorter list is shown whole. toCacheFiles
        // still walks the full list.
        adapter.setData(model.pictureList.take(10))
    }

    private fun toCacheFiles(model: FloorSection?): ArrayList<CacheFile>? {
        if (model == null) return null
        return ArrayList<CacheFile>().apply {
            for (url in model.pictureList) {
                val cacheFile = CacheFile().apply {
                    uri = url
                }
                add(cacheFile)
            }
        }
    }

    private fun openPictureModal() {
        // Does nothing when the item's context is not a FragmentActivity, because showing the
        // modal needs its supportFragmentManager.
        val activity = itemView.context as? FragmentActivity ?: return
        PictureModalFragment()
            .show(activity.supportFragmentManager, "picture")
    }
}

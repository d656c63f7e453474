/*
 * Shows image URLs in a RecyclerView grid and, on tap, opens the gallery browser over the whole
 * list at the tapped position. setData replaces the URL list, refreshes the views, then rebuilds a
 * CacheFile list in the same order for the gallery. The inner view holder reads that list directly
 * when clicked.
 */
package unnamed

import android.alibaba.image.base.ImageRouteInterface
import android.alibaba.image.sdk.pojo.CacheFile
import android.alibaba.image.sdk.pojo.GalleryBrowserParam
import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.alibaba.intl.android.picture.widget.LoadableImageView

class PictureGridAdapter : RecyclerView.Adapter<PictureGridAdapter.PictureViewHolder>() {

    private val imageUrls = ArrayList<String>()

    /**
     * Kept index-aligned with imageUrls, so the adapter position handed to the gallery points at
     * the same image.
     */
    private val cacheFiles = ArrayList<CacheFile>()

    @SuppressLint("NotifyDataSetChanged")
    fun setData(dataList: List<String>) {
        imageUrls.clear()
        if (dataList.isNotEmpty()) {
            imageUrls.addAll(dataList)
        }
        notifyDataSetChanged()
        // Binding reads only imageUrls, while cacheFiles is read only on click, so rebuilding
        // after the notify still keeps both lists in step before any tap.
        buildCacheFiles()
    }

    private fun buildCacheFiles() {
        cacheFiles.clear()
        for (i in imageUrls.indices) {
            val cacheFile = CacheFile().apply {
                uri = imageUrls[i]
            }
            cacheFiles.add(cacheFile)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PictureViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_picture_grid, parent, false)
        return PictureViewHolder(view)
    }

    override fun onBindViewHolder(holder: PictureViewHolder, position: Int) {
        holder.bindImage(imageUrls[position])
    }

    override fun getItemCount(): Int {
        return imageUrls.size
    }

    inner class PictureViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val imageView: LoadableImageView = itemView.findViewById(R.id.iv_picture)

        private fun onItemClick(v: View) {
            openGallery()
        }

        init {
            itemView.setOnClickListener { v ->
                onItemClick(v)
            }
        }

        fun bindImage(imageUrl: String) {
            imageView.load(imageUrl)
        }

        private fun openGallery() {
            val param = GalleryBrowserParam.Builder()
                .position(absoluteAdapterPosition)
                .showEdit(false)
                .showIndicator(false)
                .build()
            val context = itemView.context
            // The gallery receives the whole cacheFiles list, not just the tapped image, with null
            // as the third argument.
            ImageRouteInterface.getInstance().startGalleryBrowserExtWithParam(context, cacheFiles, null, param)
        }
    }

}

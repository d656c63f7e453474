/*
 * Shows a list of certification entries as cards that display the certificate name. Tapping a card
 * opens the image router's gallery browser over that entry's photo URLs. setData replaces the
 * whole backing list and redraws every row. Each view holder reads the list again at click time by
 * its current adapter position, so a click uses the data present at that moment rather than the
 * data present when the listener was attached.
 */
package unnamed

import android.alibaba.image.base.ImageRouteInterface
import android.alibaba.image.sdk.pojo.CacheFile
import android.alibaba.image.sdk.pojo.GalleryBrowserParam
import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R

class CertificationCardAdapter :
    RecyclerView.Adapter<CertificationCardAdapter.CertificateViewHolder>() {

    /**
     * Owned by the adapter: only setData changes it, and the view holders read from it by
     * position.
     */
    private val items = mutableListOf<CertificationItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CertificateViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_certification_card, parent, false)
        return CertificateViewHolder(view)
    }

    override fun onBindViewHolder(holder: CertificateViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<CertificationItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    inner class CertificateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.tv_certificate_name)

        init {
            itemView.setOnClickListener {
                showImages()
            }
        }

        fun bind(item: CertificationItem) {
            nameView.text = item.certificateName
        }

        private fun showImages() {
            // A holder that is not attached to a position reports NO_POSITION (-1), which
            // getOrNull turns into null, so that click is ignored.
            val item = items.getOrNull(absoluteAdapterPosition) ?: return
            if (item.certificatePhotoList.isEmpty()) return
            val cacheFiles = item.certificatePhotoList.mapTo(ArrayList<CacheFile>()) { url ->
                CacheFile().apply {
                    uri = url
                }
            }
            val params = GalleryBrowserParam.Builder()
                .position(0)
                .showEdit(false)
                .showIndicator(item.certificatePhotoList.size > 1)
                .build()
            ImageRouteInterface.getInstance().startGalleryBrowserExtWithParam(itemView.context, cacheFiles, null, params)
        }
    }
}

/*
 * Shows image URLs as fixed-size, rounded, center-cropped thumbnails. Tapping a thumbnail opens
 * the gallery with every URL, starting at the tapped position. One AI-generated flag applies to
 * the whole batch, so setImages replaces the URLs and the flag together and then redraws every
 * row. The click listener reads urls and isAiGenerated when the tap happens, not when the holder
 * is created, so it follows later setImages calls.
 */
package unnamed

import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.AigcLabelImageView

class AigcImageAdapter : RecyclerView.Adapter<AigcImageAdapter.ImageViewHolder>() {

    private var urls: List<String> = emptyList()
    private var isAiGenerated = false

    @SuppressLint("NotifyDataSetChanged")
    fun setImages(urls: List<String>, isAiGenerated: Boolean) {
        this.urls = urls
        this.isAiGenerated = isAiGenerated
        notifyDataSetChanged()
    }

    override fun getItemCount() = urls.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val roundBgDrawable = GradientDrawable().apply {
            setColor(ContextCompat.getColor(parent.context, R.color.color_0A000000))
        }
        val iv = AigcLabelImageView(parent.context).apply {
            setRadius(CORNER_RADIUS)
            layoutParams = ViewGroup.MarginLayoutParams(THUMB_SIZE_PX, THUMB_SIZE_PX).apply {
                setMargins(MARGIN_PX, MARGIN_PX, MARGIN_PX, MARGIN_PX)
            }
            foreground = roundBgDrawable
            scaleType = ImageView.ScaleType.CENTER_CROP
            setDefaultImage(R.drawable.work_ic_image_placeholder)
            setEmptyImage(R.drawable.work_ic_image_placeholder)
            setBrokenImage(R.drawable.ic_image_broken_inset)
        }
        return ImageViewHolder(iv).also { holder ->
            iv.setOnClickListener {
                // The position is NO_POSITION while the item is being removed or before a pending
                // layout update, so such taps are ignored.
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    GalleryLauncher.openGallery(
                        it.context,
                        urls.map { url ->
                            GalleryLauncher.Image(
                                url = url,
                                isAiGenerated = isAiGenerated
                            )
                        },
                        pos
                    )
                }
            }
        }
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // The label shows only when the batch is AI-generated and the config allows it. It is
        // recomputed on every bind because holders are reused.
        holder.imageView.isAigcLabelEnabled = isAiGenerated && AigcLabelConfig.isAigcLabelAllowed()
        // The view is reset to the placeholder before loading, so a recycled holder does not keep
        // its earlier image on screen.
        holder.imageView.setUrl(null)
        holder.imageView.setImageDrawable(
            ContextCompat.getDrawable(holder.imageView.context, R.drawable.work_ic_image_placeholder),
        )
        holder.imageView.load(urls[position])
    }

    class ImageViewHolder(val imageView: AigcLabelImageView) : RecyclerView.ViewHolder(imageView)

    private companion object {
        /**
         * These values are computed once, when the companion is first used, and are shared by all
         * holders.
         */
        val THUMB_SIZE_PX = 120.dpToPx.toInt()
        val CORNER_RADIUS = 8.dpToPx
        val MARGIN_PX = 4.dpToPx.toInt()
    }
}

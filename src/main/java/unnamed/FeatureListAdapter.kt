/*
 * Shows selling points in a RecyclerView, one inflated row per item, each with its text and either
 * a row of remote icons or a plain bullet. Rows are recycled, so bind resets text colour, icon
 * views and visibility every time. The tintIcon flag switches the whole list to the on-primary
 * text colour with accent-tinted icons, ignoring each item's own colour.
 */
package unnamed

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product.LoopSellingPoint
import com.alibaba.intl.android.picture.widget.LoadableImageView

class FeatureListAdapter(
    private val features: List<LoopSellingPoint>,
    private val tintIcon: Boolean = false
) : RecyclerView.Adapter<FeatureListAdapter.FeatureViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_item_more_feature, parent, false)
        return FeatureViewHolder(view)
    }

    /**
     * Read through AppUtils on each access rather than cached, so every bind looks the colour up
     * again.
     */
    private val accentColor: Int
        get() = AppUtils.getColorSafe(R.color.accio_accent_brand_color)

    private val onPrimaryColor: Int
        get() = AppUtils.getColorSafe(R.color.accio_on_primary)

    override fun onBindViewHolder(holder: FeatureViewHolder, position: Int) {
        holder.bind(features[position])
    }

    override fun getItemCount(): Int = features.size

    inner class FeatureViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iconContainer: LinearLayout = itemView.findViewById(R.id.ll_icon_container)
        private val bulletView: View = itemView.findViewById(R.id.v_bullet)
        private val featureText: TextView = itemView.findViewById(R.id.tv_feature)

        fun bind(item: LoopSellingPoint) {
            featureText.text = item.text
            if (tintIcon) {
                featureText.setTextColor(onPrimaryColor)
            } else {
                val featureColor = item.textColor
                if (featureColor != null) {
                    // A colour string that Color.parseColor rejects, such as a malformed hex
                    // value, falls back to the on-primary colour instead of failing the bind.
                    try {
                        featureText.setTextColor(Color.parseColor(featureColor))
                    } catch (e: Exception) {
                        featureText.setTextColor(onPrimaryColor)
                    }
                } else {
                    featureText.setTextColor(onPrimaryColor)
                }
            }

            // A recycled holder still holds the icons of the row it showed before, so they are
            // cleared before new ones are added.
            iconContainer.removeAllViews()
            if (item.prefixIcons.isNotEmpty()) {
                bulletView.visibility = View.GONE
                iconContainer.visibility = View.VISIBLE
                // Each URL gets its own 16 dp square image view with a 4 dp end margin, loaded
                // through LoadableImageView.load.
                item.prefixIcons.forEach { iconUrl ->
                    val imageView = LoadableImageView(itemView.context).apply {
                        val size = AppUtils.dpToPx(16).toInt()
                        val lp = LinearLayout.LayoutParams(size, size).apply {
                            marginEnd = AppUtils.dpToPx(4).toInt()
                        }
                        layoutParams = lp
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        if (tintIcon) {
                            imageTintList = ColorStateList.valueOf(accentColor)
                        }
                        load(iconUrl)
                    }
                    iconContainer.addView(imageView)
                }
            } else {
                // With no icons the bullet stands in for them.
                bulletView.visibility = View.VISIBLE
                iconContainer.visibility = View.GONE
            }
        }
    }
}

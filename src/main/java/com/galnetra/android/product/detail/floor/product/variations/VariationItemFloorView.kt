/*
 * Renders one group of variation options as a title above a flow of tappable tags, each tag
 * showing text and an optional image. bind rebuilds the tags from a ListingPayload and marks the
 * first tag as selected. Each tag's click restyles the row and then forwards the tag's image
 * string to the callback set through setOnItemClickListener. That callback is read only when a tag
 * is tapped, so it can be set before or after bind.
 */
package com.galnetra.android.product.detail.floor.product.variations

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.galnetra.android.app.R
import com.alibaba.intl.android.graphics.widget.FlowLayout
import com.alibaba.intl.android.picture.widget.LoadableImageView
import unnamed.ListingPayload

class VariationItemFloorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val titleView: TextView
    private val flowLayout: FlowLayout
    /**
     * Holds the callback passed to setOnItemClickListener; while it is null, a tap only changes
     * the highlighting.
     */
    private var onItemClickListener: ((String?) -> Unit)? = null

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.item_variation_floor, this, true)
        titleView = findViewById(R.id.tv_variation_title)
        flowLayout = findViewById(R.id.fl_variation_items)
    }

    /**
     * Gives the tapped tag the selected background and resets every other tag in the flow to the
     * unselected one, so exactly one tag is highlighted after any tap.
     */
    private fun onItemClick(view: View) {
        flowLayout.children.forEach { child ->
            if (child == view) {
                child.setBackgroundResource(R.drawable.bg_variation_tag_selected)
            } else {
                child.setBackgroundResource(R.drawable.bg_variation_tag_unselected)
            }
        }
    }

    fun bind(model: ListingPayload) {
        titleView.text = model.subtitle ?: ""

        // Clearing first lets bind run again with a new model without duplicating tags.
        flowLayout.removeAllViews()

        model.items?.forEachIndexed { index, item ->
            val itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_variation_tag, flowLayout, false)

            itemView.findViewById<TextView>(R.id.textView).text =
                item.primaryText ?: ""

            val imageView = itemView.findViewById<LoadableImageView>(R.id.imageView)
            val image = item.secondaryText
            // A tag without an image hides its image view with GONE, so the text takes up the
            // space.
            if (image.isNullOrEmpty()) {
                imageView.visibility = View.GONE
            } else {
                imageView.visibility = View.VISIBLE
                imageView.load(image)
            }
            itemView.setOnClickListener {
                onItemClick(it)
                // Passes the tag's image string, not its label, so the caller can match it against
                // its own image list.
                onItemClickListener?.invoke(item.secondaryText)
            }
            // At first only the first tag gets the selected background; the other tags keep the
            // tag layout's own background until a tap.
            if (index == 0) {
                itemView.setBackgroundResource(R.drawable.bg_variation_tag_selected)
            }
            flowLayout.addView(itemView)
        }
    }

    fun setOnItemClickListener(listener: (String?) -> Unit) {
        this.onItemClickListener = listener
    }
}

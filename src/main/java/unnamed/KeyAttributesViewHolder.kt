/*
 * Binds a key-attributes floor with two sections. The first shows up to five name/value pairs as a
 * bulleted text block with bold names. The second is a horizontal list of customization options.
 * Each section is hidden when its data is empty. Tapping the header opens a modal fragment, which
 * only happens when the holder sits in a FragmentActivity.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.product.detail.floor.keyattributes.KeyAttributesModalFragment

class KeyAttributesViewHolder(itemView: View, context: FloorContext, pageTrackInfo: PageTrackInfo) :
    AbstractFloorViewHolder<KeyAttributesItemModel>(itemView, context, pageTrackInfo) {
    private val keyAttributesContainer: View = itemView.findViewById(R.id.key_attributes_container)
    private val keyAttrTitleView: TextView = itemView.findViewById(R.id.tv_key_attr_title)
    private val keyAttributesHeader: View = itemView.findViewById(R.id.key_attributes_header)
    private val attributesTextView: TextView = itemView.findViewById(R.id.tv_attributes)
    private val customOptionsContainer: View = itemView.findViewById(R.id.custom_options_container)
    private val customOptionsTitleView: TextView = itemView.findViewById(R.id.tv_custom_options_title)
    private val customOptionsList: RecyclerView = itemView.findViewById(R.id.rv_custom_content)
    private val customOptionsAdapter = CustomOptionAdapter()

    init {
        keyAttributesHeader.setOnClickListener { showKeyAttributesModal() }
        customOptionsList.adapter = customOptionsAdapter
        // Disables item animations, so replacing the adapter data on rebind appears without
        // animating the rows.
        customOptionsList.itemAnimator = null
        customOptionsList.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
    }

    private fun buildAttributesText(attributePairs: List<Pair<String, String>>): SpannableStringBuilder {
        return SpannableStringBuilder().apply {
            attributePairs.forEachIndexed { index, (name, value) ->
                append("• ")
                // start points just past the bullet, so the bold span begins at the name.
                val start = length
                append("$name: ")
                // The span ends two characters early to leave ": " in normal weight; for the name
                // Color, start is 2, length becomes 9, and the bold range is 2 to 7.
                setSpan(StyleSpan(Typeface.BOLD), start, length - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                append(value)
                // A newline goes only between entries, so the text ends without a trailing blank
                // line.
                if (index < attributePairs.size - 1) {
                    append("\n")
                }
            }
        }
    }

    override fun onBind(model: KeyAttributesItemModel) {
        // Only the first five pairs are previewed here.
        val previewAttributes = model.getAttributePairs().take(5)
        val attributesText: CharSequence = buildAttributesText(previewAttributes)
        val customOptions = model.getCustomizationOptionList()

        // An empty pair list yields an empty builder, which hides the whole attributes section.
        keyAttributesContainer.visibility = if (attributesText.isEmpty()) View.GONE else View.VISIBLE
        customOptionsContainer.visibility = if (customOptions.isEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }

        keyAttrTitleView.text = model.getTitleText()
        attributesTextView.text = attributesText
        customOptionsTitleView.text = itemView.context.getString(R.string.detail_customization_options)
        customOptionsAdapter.setData(customOptions)
    }

    private fun showKeyAttributesModal() {
        val activity = itemView.context as? FragmentActivity
        // A context that is not a FragmentActivity makes the tap do nothing.
        if (activity == null) {
            return
        }
        KeyAttributesModalFragment().show(activity.supportFragmentManager, "key_attributes_modal")
    }
}

/*
 * Shows a product supplier search step as a collapsible row. The title comes from the item's
 * spanned text, and the body is a 12sp text view inside a max-height scroll view. The body and the
 * icon are set up once per holder in init, while onBind changes only the title, the expandable
 * flag and the text.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView

class ProductSupplierViewHolder(pageTrackInfo: PageTrackInfo, private val collapsibleLayout: CollapsibleLayout) : BindableViewHolder<ProductSupplierItem>(collapsibleLayout, pageTrackInfo) {

    private val textView = AppCompatTextView(itemView.context).apply {
        setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    }

    init {
        collapsibleLayout.collapseContentView = MaxHeightNestedScrollView(itemView.context).apply {
            addView(textView)
        }
        collapsibleLayout.iconRes = ToolIconHelper.toolNameToDrawable("product_supplier_search")
    }

    override fun onBind(model: ProductSupplierItem) {
        collapsibleLayout.title = model.spanned
        // An empty result makes the row not expandable, and the text is still replaced, so a
        // reused holder never shows the previous item's result.
        collapsibleLayout.expandable = model.result.isNotEmpty()
        this.textView.text = model.result
    }
}

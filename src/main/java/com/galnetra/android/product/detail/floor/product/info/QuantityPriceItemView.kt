/*
 * Renders one quantity-price row as a vertical LinearLayout that inflates its own layout into
 * itself. refresh fills the price and shows the quantity-range label only when the model has a
 * non-empty range.
 */
package com.galnetra.android.product.detail.floor.product.info

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.galnetra.android.app.R
import com.galnetra.android.product.detail.floor.product.QuantityPriceModel

class QuantityPriceItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private val tvPrice: TextView
    private val tvQuantityRange: TextView

    init {
        orientation = VERTICAL
        // Inflating with this as root attaches the children, so the lookups below find them and
        // must come after this call.
        View.inflate(context, R.layout.item_product_quantity_price, this)

        tvPrice = findViewById(R.id.tv_price)
        tvQuantityRange = findViewById(R.id.tv_quantity_range)
    }

    fun refresh(model: QuantityPriceModel) {
        tvPrice.text = model.price
        // An empty range hides the label instead of leaving a blank line.
        tvQuantityRange.visibility = if (model.quantityRange.isNotEmpty()) View.VISIBLE else View.GONE
        tvQuantityRange.text = model.quantityRange
    }
}

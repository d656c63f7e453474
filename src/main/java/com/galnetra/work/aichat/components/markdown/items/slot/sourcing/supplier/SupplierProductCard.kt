/*
 * Shows one supplier product as a vertical card with a product image, a main line that falls back
 * from the product name to the price, and a sub line holding the moq. Each call to refresh with a
 * non-null item redraws the views, stores the item and its tracking context, and reports an
 * exposure. A click reports a click with that stored context and opens the product detail page.
 * Until refresh has stored an item, or after a null refresh clears it, clicks do nothing.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.supplier

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.galnetra.android.app.R
import com.galnetra.android.product.base.ProductInterface
import com.galnetra.android.product.base.model.DetailPassModel
import unnamed.AccioTracker
import unnamed.SupplierProductItem

class SupplierProductCard : LinearLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * Both shorter constructors delegate here, so the layout is inflated and the views are looked
     * up exactly once per card.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        orientation = VERTICAL
        // Passing this as the root attaches the inflated children to the card, which lets the
        // findViewById calls below find them.
        View.inflate(context, R.layout.layout_supplier_product_card, this)
        ivProduct = findViewById(R.id.iv_product)
        tvMain = findViewById(R.id.tv_main)
        tvSub = findViewById(R.id.tv_sub)
        setOnClickListener { jump2ProductDetail() }
    }

    private val ivProduct: SupplierProductImageView
    private val tvMain: TextView
    private val tvSub: TextView
    private var model: SupplierProductItem? = null
    /**
     * These four values are saved by refresh and reused for the click report, so the click event
     * carries the same context as the exposure event.
     */
    private var parentCompanyId: String = ""
    private var trackFromPage: String = ""
    private var trackRequestId: String = ""
    private var trackConversationId: String = ""

    /**
     * Does nothing while model is null. Otherwise it reports the click first, then opens the
     * detail page with the product id, the encoded code and the card's image URL, price, name and
     * moq.
     */
    private fun jump2ProductDetail() {
        model?.let {
            AccioTracker.trackSupplierProductClick(
                it,
                parentCompanyId,
                trackFromPage,
                trackRequestId,
                trackConversationId
            )
            ProductInterface.getInstance().goToProductDetail(
                from = "supplierCard",
                context = context,
                productId = it.productId,
                encodeProductCode = it.encodeProductCode,
                passModel = DetailPassModel(
                    dataSource = it.dataSource,
                    mainProductImageUrl = it.picUrl,
                    price = it.price,
                    productName = it.productName,
                    moq = it.moq,
                )
            )
        }
    }

    fun refresh(
        model: SupplierProductItem?,
        parentCompanyId: String = "",
        fromPage: String = "",
        requestId: String = "",
        conversationId: String = "",
    ) {
        // A null model blanks the views, clears the stored model and returns before exposure is
        // reported.
        if (model == null) {
            this.model = null
            ivProduct.setImageResource(0)
            tvMain.text = ""
            tvSub.text = ""
            return
        }

        ivProduct.load(model.picUrl)
        // For example, an empty name with price "US$2" shows the line with the price. If both are
        // empty, the line is hidden.
        tvMain.isVisible = model.productName.isNotEmpty() || model.price.isNotEmpty()
        tvMain.text = model.productName.ifEmpty { model.price }

        tvSub.isVisible = model.moq.isNotEmpty()
        tvSub.text = model.moq
        this.model = model
        this.parentCompanyId = parentCompanyId
        this.trackFromPage = fromPage
        this.trackRequestId = requestId
        this.trackConversationId = conversationId

        // Exposure is reported on every non-null refresh, so binding the same item twice reports
        // it twice.
        AccioTracker.trackSupplierProductExposure(
            model,
            parentCompanyId,
            fromPage,
            requestId,
            conversationId
        )
    }

}

/*
 * Shows a product's info block from a ProductDetailModel: price tiers, name, rating, a supplier
 * line with a data-source logo and a country flag, MOQ and MSRP, variations and delivery. The init
 * block inflates the layout and binds every child view once. After that, refresh() pushes each
 * part of the model into its views and hides sections whose strings are empty. It stores the model
 * last, so the variations popup reads the latest data. The supplier line is finished
 * asynchronously: refreshSupplierInfo resets the text and flagListener, and appendCountryFlag
 * starts a fetch whose CountryFlagListener appends only while it is still the current listener.
 */
package com.galnetra.android.product.detail.floor.product.info

import android.content.Context
import android.text.Spanned
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity

import com.galnetra.android.app.R
import com.galnetra.android.image.RoundImageView
import com.galnetra.android.product.detail.floor.product.QuantityPriceModel
import com.galnetra.android.product.detail.floor.product.variations.VariationsPopupFragment
import com.alibaba.fastjson.JSONObject
import com.alibaba.intl.android.header.utils.ScreenUtils
import com.alibaba.intl.android.picture.widget.LoadableImageView

import java.util.Locale

import unnamed.ProductDetailModel

class ProductInfoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * The layout must be inflated into this view before initViews, because initViews looks up the
     * inflated children and assigns them to non-null lateinit fields.
     */
    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.accio_surface_1))
        inflate(context, R.layout.layout_product_info, this)
        initViews()
    }

    private lateinit var priceScrollView: HorizontalScrollView
    private lateinit var priceContainer: LinearLayout
    private lateinit var tvProductName: TextView
    private lateinit var productRatingView: RatingBar
    private lateinit var tvProductRating: TextView
    private lateinit var ivDataSourceLogo: RoundImageView
    /**
     * Not private because CountryFlagListener reads and rewrites this view's text when the flag
     * fetch answers.
     */
    lateinit var tvSupplierInfo: TextView
    private lateinit var tvProductMoq: TextView
    private lateinit var viewMoqDivider: View
    private lateinit var tvProductMarketSuggestedRetail: TextView
    private lateinit var tvProductVariations: TextView
    private lateinit var tvProductVariationsContent: TextView
    private lateinit var variationsDivider: View
    private lateinit var ivVariationsArrow: ImageView
    private lateinit var deliveryDivider: View
    private lateinit var deliveryContainer: View
    private lateinit var tvProductDelivery: TextView
    private lateinit var tvProductDeliveryCost: TextView
    private lateinit var tvProductDeliveryArriveTime: TextView

    /**
     * Null until the first refresh, so the variations popup cannot open before then.
     */
    private var model: ProductDetailModel? = null
    /** The last flag request; CountryFlagListener drops the answer of any earlier one. */
    internal var flagListener: CountryFlagListener? = null

    /**
     * The variations title, its content and the arrow all get the same click handler, so any of
     * the three opens the popup.
     */
    private fun initViews() {
        priceScrollView = findViewById(R.id.price_scroll_view)
        priceContainer = findViewById(R.id.price_container)
        tvProductName = findViewById(R.id.tv_product_name)
        productRatingView = findViewById(R.id.product_rating_view)
        tvProductRating = findViewById(R.id.tv_product_rating)
        ivDataSourceLogo = findViewById<RoundImageView>(R.id.iv_data_source_logo).apply {
            setRadius(ScreenUtils.dp2pixel(7f))
        }
        tvSupplierInfo = findViewById(R.id.tv_supplier_info)
        tvProductMoq = findViewById(R.id.tv_product_moq)
        viewMoqDivider = findViewById(R.id.view_moq_divider)
        tvProductMarketSuggestedRetail =
            findViewById(R.id.tv_product_market_suggested_retail)
        tvProductVariations = findViewById<TextView>(R.id.tv_product_variations).apply {
            setOnClickListener {
                openVariationsPopup()
            }
        }
        tvProductVariationsContent =
            findViewById<TextView>(R.id.tv_product_variations_content).apply {
                setOnClickListener {
                    openVariationsPopup()
                }
            }
        variationsDivider = findViewById(R.id.variations_divider)
        ivVariationsArrow = findViewById<ImageView>(R.id.imageView2).apply {
            setOnClickListener {
                openVariationsPopup()
            }
        }
        deliveryDivider = findViewById(R.id.delivery_divider)
        deliveryContainer = findViewById(R.id.delivery_container)
        tvProductDelivery = findViewById(R.id.tv_product_delivery)
        tvProductDeliveryCost = findViewById(R.id.tv_product_delivery_cost)
        tvProductDeliveryArriveTime = findViewById(R.id.tv_product_delivery_arrive_time)
    }

    /**
     * Returns without showing anything when there is no model or propertiesJson is null or empty.
     * A missing skuProperties is replaced by an empty JSONObject. The view's context must be a
     * FragmentActivity for the cast below.
     */
    private fun openVariationsPopup() {
        val model = this.model ?: return
        val propertiesJson = model.propertiesJson ?: return
        if (propertiesJson.isEmpty()) {
            return
        }
        val skuProperties = model.skuProperties ?: JSONObject()
        val fragment = VariationsPopupFragment.create(propertiesJson, skuProperties)
        fragment.show(
            (context as FragmentActivity).supportFragmentManager,
            "VariationsPopupFragment",
        )
    }

    /**
     * Reuses existing children by index, creates new ones only for extra prices, then trims the
     * surplus. For example, 3 children and 2 prices refresh children 0 and 1, and then child 2 is
     * removed. 1 child and 3 prices reuse child 0 and add two new views. Every child of
     * priceContainer is expected to be a QuantityPriceItemView.
     */
    private fun refreshPrices(quantityPrices: List<QuantityPriceModel>) {
        quantityPrices.forEachIndexed { index, quantityPriceModel ->
            val child: QuantityPriceItemView = priceContainer.getChildAt(index) as QuantityPriceItemView?
                    ?: QuantityPriceItemView(context).also {
                        val padding = it.resources.getDimensionPixelSize(R.dimen.dimen_standard_s3)
                        it.setPadding(padding, padding, 0, padding)
                        priceContainer.addView(it, LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ).apply {
                            rightMargin =
                                resources.getDimensionPixelSize(R.dimen.dimen_standard_s3)
                        })
                    }
            child.refresh(quantityPriceModel)
        }

        if (priceContainer.childCount > quantityPrices.size) {
            // Removing from the highest index down keeps the lower indices still to be removed
            // valid.
            for (i in priceContainer.childCount - 1 downTo quantityPrices.size) {
                priceContainer.removeViewAt(i)
            }
        }
    }

    /**
     * The text is shown as given, but the stars fall back to 0 when it is not a number. "4.5"
     * gives 4.5 stars, while "N/A" shows "N/A" with 0 stars.
     */
    private fun refreshRating(reviewScore: String) {
        if (reviewScore.isNotEmpty()) {
            productRatingView.rating = reviewScore.toFloatOrNull() ?: 0f
            tvProductRating.text = reviewScore
            productRatingView.visibility = View.VISIBLE
            tvProductRating.visibility = View.VISIBLE
        } else {
            productRatingView.visibility = View.GONE
            tvProductRating.visibility = View.GONE
        }
    }

    private fun refreshSupplierInfo(
        dataSourceLogo: String,
        dataSource: String,
        supplierInfo: Spanned,
        country: String,
    ) {
        // There are three cases for the logo. A logo URL is loaded remotely. A dataSource equal to
        // "1688", ignoring case, uses a bundled drawable. Otherwise the image is cleared and the
        // width set to 0, so the logo takes no space.
        if (dataSourceLogo.isNotEmpty()) {
            ivDataSourceLogo.load(dataSourceLogo)
            ivDataSourceLogo.layoutParams = ivDataSourceLogo.layoutParams.apply {
                width = ScreenUtils.dp2px(14f)
            }
        } else if (dataSource.equals("1688", true)) {
            ivDataSourceLogo.setImageResource(R.drawable.accio_ic_1688)
            ivDataSourceLogo.layoutParams = ivDataSourceLogo.layoutParams.apply {
                width = ScreenUtils.dp2px(14f)
            }
        } else {
            ivDataSourceLogo.setImageResource(0)
            ivDataSourceLogo.layoutParams = ivDataSourceLogo.layoutParams.apply {
                width = 0
            }
        }
        // The text is reset to the plain supplierInfo before any flag is appended. Clearing
        // flagListener makes a fetch from an earlier refresh fail the identity check, so it cannot
        // append to the new text. When the country is empty, the listener stays null and every
        // older answer is dropped.
        tvSupplierInfo.text = supplierInfo
        flagListener = null
        if (country.isNotEmpty()) {
            appendCountryFlag(country)
        }
    }

    /**
     * The divider appears only when both MOQ and MSRP are shown, so it never sits at an edge.
     */
    private fun refreshMoqArea(moq: Spanned, msrp: Spanned) {
        tvProductMoq.isVisible = moq.isNotEmpty()
        tvProductMoq.text = moq
        viewMoqDivider.isVisible = moq.isNotEmpty() && msrp.isNotEmpty()
        tvProductMarketSuggestedRetail.isVisible = msrp.isNotEmpty()
        tvProductMarketSuggestedRetail.text = msrp
    }

    private fun refreshVariations(title: String, content: String) {
        // The divider and the arrow show when either text is present, even if only one of the two
        // labels is visible.
        variationsDivider.isVisible = title.isNotEmpty() || content.isNotEmpty()
        ivVariationsArrow.isVisible = title.isNotEmpty() || content.isNotEmpty()
        if (title.isNotEmpty()) {
            tvProductVariations.text = title
            tvProductVariations.isVisible = true
        } else {
            tvProductVariations.isVisible = false
        }
        if (content.isNotEmpty()) {
            tvProductVariationsContent.text = content
            tvProductVariationsContent.isVisible = true
        } else {
            tvProductVariationsContent.isVisible = false
        }
    }

    private fun refreshDelivery(deliveryInfo: String, deliveryCost: String, deliveryArriveTime: String) {
        // The delivery container and its divider show when any of the three strings is non-empty.
        // Each line inside is then shown or hidden on its own.
        if (deliveryCost.isNotEmpty() || deliveryArriveTime.isNotEmpty() || deliveryInfo.isNotEmpty()) {
            deliveryDivider.visibility = View.VISIBLE
            deliveryContainer.visibility = View.VISIBLE
        } else {
            deliveryDivider.visibility = View.GONE
            deliveryContainer.visibility = View.GONE
        }
        if (deliveryInfo.isNotEmpty()) {
            tvProductDelivery.text = deliveryInfo
            tvProductDelivery.visibility = View.VISIBLE
        } else {
            tvProductDelivery.visibility = View.GONE
        }
        if (deliveryCost.isNotEmpty()) {
            tvProductDeliveryCost.text = deliveryCost
            tvProductDeliveryCost.visibility = View.VISIBLE
        } else {
            tvProductDeliveryCost.visibility = View.GONE
        }
        if (deliveryArriveTime.isNotEmpty()) {
            tvProductDeliveryArriveTime.text = deliveryArriveTime
            tvProductDeliveryArriveTime.visibility = View.VISIBLE
        } else {
            tvProductDeliveryArriveTime.visibility = View.GONE
        }
    }

    private fun appendCountryFlag(country: String) {
        // Locale.ROOT keeps the lowercase file name independent of the device locale. A locale
        // such as Turkish would otherwise change the letter I.
        val lowercaseCountry = country.lowercase(Locale.ROOT)
        val url =
            "https://s.alicdn.com/@u/mobile/g/common/flags/1.0.0/assets/$lowercaseCountry.png"
        val sizePx: Int = ScreenUtils.dp2px(12f)

        // This LoadableImageView is never added to the layout. It only runs the fetch, and the
        // result reaches tvSupplierInfo through the listener.
        val loader = LoadableImageView(context)
        // The listener is stored before load starts, so any callback, even one delivered during
        // load itself, passes the identity check.
        flagListener = CountryFlagListener(sizePx, this, country)
        loader.load(url, flagListener)
    }

    /**
     * Each section is refreshed from its own fields of the model. The flag part of the supplier
     * line may arrive after this method has returned.
     */
    fun refresh(model: ProductDetailModel) {
        refreshPrices(model.quantityPrices)
        tvProductName.text = model.productName
        refreshRating(model.reviewScore)
        refreshSupplierInfo(model.dataSourceLogo, model.dataSource, model.supplierInfo, model.country)
        refreshMoqArea(model.moq, model.msrp)
        refreshVariations(model.variationsTitle, model.variationsContent)
        refreshDelivery(model.deliveryTitle, model.deliveryCost, model.deliveryArriveTime)

        // The model is stored only after all views are updated, because openVariationsPopup reads
        // it on click.
        this.model = model
    }
}

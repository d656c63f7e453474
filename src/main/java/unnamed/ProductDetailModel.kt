package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned
import com.galnetra.android.product.detail.floor.product.QuantityPriceModel
import com.alibaba.fastjson.JSONObject

/**
 * The product floor of the product detail page as ProductFloorDataParser builds it: media,
 * price tiers, title and rating, the seller line, MOQ and MSRP lines, variations, the raw sku
 * and feature-map objects, origin, company and delivery.
 */
class ProductDetailModel(
    productKey: String,
    val productImageList: List<String> = emptyList(),
    val productVideo: String = "",
    val productVideoCover: String = "",
    val quantityPriceList: List<QuantityPriceModel> = emptyList(),
    val titleText: String = "",
    val evaluationText: String = "",
    val sellerSourceText: String = "",
    val sellerSourceUrl: String = "",
    val sellerNameStyleText: SpannableStringBuilder = SpannableStringBuilder(),
    val moqNameStyleText: SpannableStringBuilder = SpannableStringBuilder(),
    val suggestRetailPriceText: SpannableStringBuilder = SpannableStringBuilder(),
    val variationsTitleText: String = "",
    val variationsText: String = "",
    val skuObj: JSONObject = JSONObject(),
    val featureMapObj: JSONObject = JSONObject(),
    val countryCode: String = "",
    val companyId: String = "",
    val companyName: String = "",
    val deliveryTitle: String = "",
    val deliveryCost: String = "",
    val deliveryArriveTime: String = "",
) : FloorKeyItem(productKey) {
    /** The names the gallery and info views read. */
    val imageUrls: List<String> get() = productImageList
    val videoUrl: String get() = productVideo
    val videoCoverUrl: String get() = productVideoCover
    val quantityPrices: List<QuantityPriceModel> get() = quantityPriceList
    val productName: String get() = titleText
    val reviewScore: String get() = evaluationText
    val dataSource: String get() = sellerSourceText
    val dataSourceLogo: String get() = sellerSourceUrl
    val supplierInfo: Spanned get() = sellerNameStyleText
    val country: String get() = countryCode
    val moq: Spanned get() = moqNameStyleText
    val msrp: Spanned get() = suggestRetailPriceText
    val variationsTitle: String get() = variationsTitleText
    val variationsContent: String get() = variationsText

    /** The sku properties the variations sheet lists, and the feature map it finds their pictures in. */
    val propertiesJson: JSONObject get() = skuObj
    val skuProperties: JSONObject get() = featureMapObj
}

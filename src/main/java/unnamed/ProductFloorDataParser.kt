/*
 * Turns one product floor JSON object into a ProductDetailModel. parse reads the nested "data"
 * object and gathers images, video, price tiers, a styled seller line, MOQ and MSRP lines, and a
 * variations summary. Missing strings become empty strings or empty builders, so the model's
 * fields are filled even for sparse input. Price tiers go through parseQuantityPrices. The label
 * inside each HTML snippet is pulled out by the shared regex in the companion object.
 */
package unnamed

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.android.product.detail.floor.FloorDataParser
import com.galnetra.android.product.detail.floor.product.QuantityPriceModel
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.intl.android.graphics.widget.VerticalImageSpan
import java.util.Locale

class ProductFloorDataParser : FloorDataParser {

    /**
     * Entries without a price are skipped. An entry without quantityRange has its range text built
     * from quantityMin and quantityMax, and it is dropped if either of those is missing.
     */
    private fun parseQuantityPrices(arr: JSONArray, defaultUnit: String): List<QuantityPriceModel> {
        val list = arrayListOf<QuantityPriceModel>()
        arr.forEachIndexed { idx, _ ->
            arr.getJSONObject(idx)?.let { obj ->
                val price = obj.getString("price") ?: return@forEachIndexed
                var rangeText = obj.getString("quantityRange")
                if (rangeText.isNullOrEmpty()) {
                    val minQuantity: Long = obj.getLong("quantityMin") ?: return@forEachIndexed
                    val maxQuantity: Long = obj.getLong("quantityMax") ?: return@forEachIndexed
                    // If the entry has no unit, the floor-level unit passed in by parse is used.
                    val unit: String = obj.getString("unit") ?: defaultUnit
                    // A max of -1 means no upper bound: min 100, max -1 and unit "pieces" give ">=
                    // 100 pieces", while min 10, max 99 give "10 - 99 pieces".
                    rangeText = if (maxQuantity == -1L) {
                        ">= $minQuantity ${unit}"
                    } else {
                        "${minQuantity} - ${maxQuantity} ${unit}"
                    }
                }
                list.add(QuantityPriceModel().apply {
                    this.price = price
                    quantityRange = rangeText
                })
            }
        }
        return list
    }

    /**
     * Returns null only when "data" is absent; a missing "key" falls back to "product".
     */
    override fun parse(floorObj: JSONObject): ProductDetailModel? {
        val data = floorObj.getJSONObject("data") ?: return null
        val type = floorObj.getString("key") ?: "product"
        val picUrlArr = data.getJSONArray("picUrl")
        val picUrlList = arrayListOf<String>()
        // A missing picUrl array gives size 0, so the loop never runs and the !! below is reached
        // only when the array is non-null.
        val arrSize = picUrlArr?.size ?: 0
        for (idx in 0 until arrSize) {
            val picUrl = picUrlArr!!.getString(idx)
            picUrlList.add(picUrl)
        }
        val videoUrl = data.getString("videoUrl") ?: ""
        val videoCoverUrl = data.getString("videoCoverUrl") ?: ""
        val qpArr = data.getJSONArray("quantityPrices")
        val price = data.getString("price")
        val mainUnit = data.getString("unit") ?: ""
        // A non-empty tier array wins even if every entry is dropped, which yields an empty list
        // with no fallback to price. The single-price fallback sets no quantityRange.
        val quantityPrices = if (qpArr != null && !qpArr.isNullOrEmpty()) {
            parseQuantityPrices(qpArr, mainUnit)
        } else if (!price.isNullOrEmpty()) {
            arrayListOf(QuantityPriceModel().apply {
                this.price = price
            })
        } else {
            emptyList()
        }
        val dataSourceLogo = data.getString("dataSourceLogo") ?: ""
        val dataSource = data.getString("dataSource") ?: ""

        // The seller line is built in a fixed order: dataSource, company name, verify icon,
        // "Manufacturer", year. For dataSource "X", company "Acme", verified, manufacturer and
        // year "5", the result is "X · Acme · - Manufacturer · 5", with "-" drawn as the icon.
        val sellerNameStyleBuilder = SpannableStringBuilder()
        val year = data.getString("year") ?: ""
        val verified = data.getBooleanValue("verified")
        val verifiedPro = data.getBooleanValue("verifiedPro")
        val supplierType = data.getString("supplierType") ?: ""
        val isManufacturer = supplierType.equals("manufacturer", true)
        // The leading space also makes the builder non-empty, so a company name that follows gets
        // a " · " separator even when dataSource is empty.
        if (dataSourceLogo.isNotEmpty() || dataSource.equals("1688", true)) {
            sellerNameStyleBuilder.append(" ")
        }
        sellerNameStyleBuilder.append(dataSource)
        val companyName = data.getString("companyName") ?: ""
        if (companyName.isNotEmpty()) {
            if (sellerNameStyleBuilder.isNotEmpty()) {
                sellerNameStyleBuilder.append(" · ")
            }
            sellerNameStyleBuilder.append(companyName)
        }
        // verified is checked first, so it wins when both flags are true.
        val sourceVerifyIconDrawable = when {
            verified -> VerticalImageSpan(ThemeUtils.getContext(), R.drawable.ic_verified)
            verifiedPro -> VerticalImageSpan(ThemeUtils.getContext(), R.drawable.ic_verified_pro)
            else -> null
        }
        if (sourceVerifyIconDrawable != null) {
            // This separator depends on dataSource, not on the builder's contents: with an empty
            // dataSource and a company name, the icon follows the name directly.
            if (dataSource.isNotEmpty()) {
                sellerNameStyleBuilder.append(" · ")
            }
            val st = sellerNameStyleBuilder.length
            // "-" is a one-character placeholder for the image span to cover.
            sellerNameStyleBuilder.append("-")
            val ed = sellerNameStyleBuilder.length
            sellerNameStyleBuilder.setSpan(sourceVerifyIconDrawable, st, ed, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        if (isManufacturer) {
            if (sellerNameStyleBuilder.isNotEmpty()) {
                sellerNameStyleBuilder.append(" ")
            }
            val st = sellerNameStyleBuilder.length
            sellerNameStyleBuilder.append("Manufacturer")
            // SPAN_INCLUSIVE_EXCLUSIVE does not grow at the end, so the later " · year" text does
            // not turn blue or bold.
            sellerNameStyleBuilder.setSpan(ForegroundColorSpan(AppUtils.getColorSafe(R.color.color_ff00346d)),	 st, sellerNameStyleBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            sellerNameStyleBuilder.setSpan(StyleSpan(Typeface.BOLD), st, sellerNameStyleBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        if (year.isNotEmpty()) {
            if (sellerNameStyleBuilder.isNotEmpty()) {
                sellerNameStyleBuilder.append(" · ")
            }
            sellerNameStyleBuilder.append(year)
        }

        val moqNameStrValue = data.getString("moqHtml")
        var moqName: String? = null
        if (!moqNameStrValue.isNullOrEmpty()) {
            // The pattern needs this exact style attribute; the non-greedy group stops at the
            // first closing tag, and no match leaves the label null.
            moqName = grayColorSpanRegex.find(moqNameStrValue)?.groupValues?.get(1)
        }
        var moqValue = data.getString("moq")
        // The default label is used only when a value exists, so moqName is non-null whenever the
        // block below runs.
        if (!moqValue.isNullOrEmpty() && moqName.isNullOrEmpty()) {
            moqName = "Min. order: "
        }
        var moqBuilderText: SpannableStringBuilder? = null
        // The label is coloured and the value bold. For moq "2 pieces" and no moqHtml, the text is
        // "Min. order: 2 pieces".
        if (moqValue.isNullOrEmpty().not()) {
            val moqBuilder = SpannableStringBuilder()
            moqBuilder.append(moqName)
            moqBuilder.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        SourcingBase.getInstance().applicationContext,
                        R.color.accio_on_secondary
                    )
                ), 0, moqBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            val st = moqBuilder.length
            moqBuilder.append(moqValue)
            moqBuilder.setSpan(StyleSpan(Typeface.BOLD), st, moqBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            moqBuilderText = moqBuilder
        }

        // Same steps as the MOQ line, with the label taken from the MSRP HTML and "MSRP: " as the
        // default.
        val msrpNameStrValue = data.getString("marketSuggestedRetailPriceHtml")
        var msrpName: String? = null
        if (!msrpNameStrValue.isNullOrEmpty()) {
            msrpName = grayColorSpanRegex.find(msrpNameStrValue)?.groupValues?.get(1)
        }
        val msrpVal = data.getString("marketSuggestedRetailPrice")
        if (!msrpVal.isNullOrEmpty() &&  msrpName.isNullOrEmpty()) {
            msrpName = "MSRP: "
        }
        var msrpBuilderText: SpannableStringBuilder? = null
        if (msrpVal.isNullOrEmpty().not()) {
            val msrpBuilder = SpannableStringBuilder()
            msrpBuilder.append(msrpName)
            msrpBuilder.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        SourcingBase.getInstance().applicationContext,
                        R.color.accio_on_secondary
                    )
                ), 0, msrpBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            val st = msrpBuilder.length
            msrpBuilder.append(msrpVal)
            msrpBuilder.setSpan(StyleSpan(Typeface.BOLD), st, msrpBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            msrpBuilderText = msrpBuilder
        }

        // variationsInfo takes precedence. Otherwise each key in skus with a non-empty array
        // becomes "count Key": {"color":[a,b,c],"size":[s,m]} gives "3 Color, 2 Size", in the
        // order skuObj.keys yields the keys.
        val variationsInfo = data.getJSONObject("variationsInfo")
        val skuTitle: String
        val skuContent: String
        if (variationsInfo != null) {
            skuTitle = variationsInfo.getString("title") ?: ""
            skuContent = variationsInfo.getString("content") ?: ""
        } else {
            val skuObj = data.getJSONObject("skus")
            if (skuObj != null && !skuObj.isEmpty()) {
                skuTitle = SourcingBase.getInstance().applicationContext
                    .getString(R.string.detail_title_variations)
                val contentList = arrayListOf<String>()
                for (key in skuObj.keys) {
                    val itemList = skuObj.getJSONArray(key)
                    val itemListSize = itemList?.size ?: 0
                    if (itemListSize > 0) {
                        val itemName = buildString {
                            append(itemListSize)
                            append(' ')
                            // Locale.ROOT keeps the capitalisation the same whatever the device
                            // language.
                            append(key.replaceFirstChar {
                                it.uppercase(Locale.ROOT)
                            })
                        }
                        contentList.add(itemName)
                    }
                }
                skuContent = contentList.joinToString(", ")
            } else {
                skuTitle = ""
                skuContent = ""
            }
        }


        return ProductDetailModel(
            productKey = type,
            productImageList = picUrlList,
            productVideo = videoUrl,
            productVideoCover = videoCoverUrl,
            quantityPriceList = quantityPrices,
            titleText = data.getString("productName") ?: "",
            evaluationText = data.getString("reviewScore") ?: "",
            sellerSourceText = dataSource,
            sellerSourceUrl = dataSourceLogo,
            sellerNameStyleText = sellerNameStyleBuilder,
            moqNameStyleText = moqBuilderText ?: SpannableStringBuilder(),
            suggestRetailPriceText = msrpBuilderText ?: SpannableStringBuilder(),
            variationsTitleText = skuTitle,
            variationsText = skuContent,
            skuObj = data.getJSONObject("sku") ?: JSONObject(),
            featureMapObj = data.getJSONObject("featureMap") ?: JSONObject(),
            countryCode = data.getString("country") ?: "",
            companyId = data.getString("encodeCompanyId") ?: "",
            companyName = companyName,
            deliveryTitle = data.getString("deliveryTitle") ?: "",
            deliveryCost = data.getString("deliveryCost") ?: "",
            deliveryArriveTime = data.getString("deliveryArriveTime") ?: "",
        )
    }

    companion object {
        /**
         * Held in the companion object so the regex is compiled once and shared by every parse
         * call.
         */
        private val grayColorSpanRegex = Regex("""<span style="color:#767676">(.*?)</span>""")
    }
}

/*
 * Holds one product card's fields, derives three display strings from them, and turns itself into
 * a fastjson JSONObject or a flat tracking map. The match text counts met versus total
 * requirements. The info line is a spannable with an image badge, bullet separators and a styled
 * score. The summary picks the first non-empty highlight in a fixed order. The three derived
 * values are computed lazily on first read and then cached per instance, so Android resources must
 * be reachable at that moment; a copy() is a new instance and recomputes them.
 */
package unnamed

import android.text.Spannable
import android.text.SpannableStringBuilder
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.android.markdown.span.FontSpan
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product.LoopSellingPoint
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product.RecRationale
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.intl.android.graphics.widget.VerticalImageSpan

/**
 * Data class for product card content.
 *
 * @param mainAliId serialized only for 1688.com products
 * @param chatOfferId serialized only for 1688.com products
 * @param recRationale Recommendation rationale, used to build the match text.
 * @param pvSellPoints Selling points; the first one is the summary fallback
 *   when there is no review score, reorder rate or response time.
 * @param loopSellingPoints Selling points serialized through their own toJson().
 */
data class ProductCardData(
    val companyId: String = "",
    val productId: String,
    val title: String,
    val imageUrls: List<String>,
    val price: String,
    val moq: String,
    val companyName: String,
    val productUrl: String,
    val supplierYears: String = "",
    val supplierCountry: String = "",
    val reviewScore: String = "",
    val supplierAliId: String = "",
    val dataSource: String = "",
    val dataSourceLogo: String = "",
    val verified: Boolean = false,
    val verifiedPro: Boolean = false,
    val referenceImage: String = "",
    val chatToken: String = "",
    val encodeProductCode: String = "",
    val encodeCompanyId: String = "",
    val supplierType: String = "",
    val reorderRate: String = "",
    val responseTime: String = "",
    val pvSellPoints: List<String> = emptyList(),
    val recRationale: RecRationale? = null,
    val loopSellingPoints: List<LoopSellingPoint> = emptyList(),
    val mainAliId: String = "",
    val chatOfferId: String = ""
) {

    /**
     * Cached after the first read, so later reads return the same string.
     */
    val matchText: String by lazy { buildMatchText() }

    /**
     * The same builder object is returned on every read, so a caller that edits it also changes
     * the cached value. The context is fetched only on the first read.
     */
    val infoText: SpannableStringBuilder by lazy { buildInfoText() }

    /**
     * Null when none of the highlight sources has a value.
     */
    val summaryText: String? by lazy { buildSummaryText() }

    /**
     * Exact, case-sensitive comparison; it decides whether toJson writes mainAliId and
     * chatOfferId.
     */
    val is1688Source: Boolean
        get() = dataSource == "1688.com"

    /**
     * Exact, case-sensitive comparison, like is1688Source.
     */
    val isAlibabaSource: Boolean
        get() = dataSource == "Alibaba.com"

    /**
     * Builds match text like "Matches 5/6".
     * Returns empty string when no rationale is available.
     */
    private fun buildMatchText(): String {
        val rationale = recRationale ?: return ""
        val matched = rationale.matchedRequirements
        val unmatched = rationale.notMatchedRequirements
        if (matched.isEmpty() && unmatched.isEmpty()) return ""
        // The empty check above keeps total above zero, so "Matches 0/0" is never produced; e.g. 5
        // matched and 1 unmatched give "Matches 5/6".
        val total = matched.size + unmatched.size
        return "Matches ${matched.size}/$total"
    }

    /**
     * Builds the info text line: verified badge + country + years + rating,
     * separated by bullet characters, with the badge drawn as an image span.
     */
    private fun buildInfoText(): SpannableStringBuilder {
        val context = ThemeUtils.getContext()
        val builder = SpannableStringBuilder()

        if (verified || verifiedPro) {
            val vBadgeRes = if (verifiedPro) {
                R.drawable.ic_verified_pro
            } else {
                R.drawable.ic_verified
            }
            // The dp value is converted to pixels and truncated to whole pixels by toInt.
            val vBadgeSize = AppUtils.dpToPx(12).toInt()
            // A placeholder space fills index 0, and the image span over [0, 1) draws the badge in
            // its place.
            builder.append(" ")
            builder.setSpan(
                VerticalImageSpan(context, vBadgeRes, vBadgeSize),
                0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        // Append country
        if (supplierCountry.isNotEmpty()) {
            // A separator is added only when something already precedes it, so the line never
            // starts with a bullet. E.g. verified, "CN", "5 yrs" and "4.8" give "[badge] • CN • 5
            // yrs • 4.8/5.0".
            if (builder.isNotEmpty()) builder.append(" \u2022 ")
            builder.append(supplierCountry)
        }

        // Append supplier years
        if (supplierYears.isNotEmpty()) {
            if (builder.isNotEmpty()) builder.append(" \u2022 ")
            builder.append(supplierYears)
        }

        if (reviewScore.isNotEmpty()) {
            if (builder.isNotEmpty()) builder.append(" \u2022 ")
            // The start is recorded before the score is appended, so the font span covers only the
            // score digits.
            val start = builder.length
            builder.append(reviewScore)
            builder.setSpan(
                FontSpan(1F, 1, ContextCompat.getColor(context, R.color.accio_on_primary)),
                start, builder.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // Appended after the span is set, so "/5.0" keeps the default style.
            builder.append("/5.0")
        }

        return builder
    }

    /**
     * Builds the single highlight line.
     * Priority order: rating -> reorder rate -> response time -> pvSellPoints -> null.
     */
    private fun buildSummaryText(): String? {
        // This method gets its context from SourcingBase, while buildInfoText gets its context
        // from ThemeUtils.
        val context = SourcingBase.getInstance().applicationContext

        if (reviewScore.isNotEmpty()) {
            return "$reviewScore ${context.getString(R.string.work_product_store_reviews)}"
        }
        if (reorderRate.isNotEmpty()) {
            return "$reorderRate% ${context.getString(R.string.work_ai_search_reorder_rate)}"
        }
        if (responseTime.isNotEmpty()) {
            // E.g. responseTime "2" gives "≤2h " followed by the localized label.
            return "≤${responseTime}h ${context.getString(R.string.work_product_response_time)}"
        }
        // An empty first entry gives null rather than an empty string; later entries are never
        // checked.
        return pvSellPoints.firstOrNull()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Converts this data to a JSONObject for serialization.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json["companyId"] = companyId
        json["productId"] = productId
        json["title"] = title
        // The list is copied into an ArrayList<Any> so it matches the element type the JSONArray
        // constructor takes.
        json["imageUrls"] = JSONArray(ArrayList<Any>(imageUrls))
        json["price"] = price
        json["moq"] = moq
        json["companyName"] = companyName
        json["productUrl"] = productUrl
        json["supplierYears"] = supplierYears
        json["supplierCountry"] = supplierCountry
        json["reviewScore"] = reviewScore
        json["supplierAliId"] = supplierAliId
        // For other sources these keys are left out entirely, not written as empty strings.
        if (is1688Source) {
            json["mainAliId"] = mainAliId
            json["chatOfferId"] = chatOfferId
        }
        json["dataSource"] = dataSource
        json["dataSourceLogo"] = dataSourceLogo
        json["verified"] = verified
        json["verifiedPro"] = verifiedPro
        json["referenceImage"] = referenceImage
        json["chatToken"] = chatToken
        json["encodeProductCode"] = encodeProductCode
        json["encodeCompanyId"] = encodeCompanyId
        json["supplierType"] = supplierType
        json["reorderRate"] = reorderRate
        json["responseTime"] = responseTime
        json["pvSellPoints"] = JSONArray(ArrayList<Any>(pvSellPoints))
        // Converted with fastjson's generic JSON.toJSON; a missing rationale is put as null.
        json["recRationale"] = recRationale?.let { JSON.toJSON(it) }
        // Each selling point is serialized by its own toJson, not by reflection.
        json["loopSellingPoints"] = JSONArray(
            ArrayList<Any>(loopSellingPoints.map { it.toJson() })
        )
        return json
    }

    /**
     * Returns a flat map of selected product data fields.
     */
    fun toTrackingMap(): Map<String, Any> {
        // Holds a subset of the fields, with no price, MOQ or review data. The id is prefixed
        // "product:", and the image is the first URL, or an empty string when the list is empty.
        return mapOf(
            "id" to "product:$productId",
            "type" to "product",
            "title" to title,
            "image" to (imageUrls.firstOrNull() ?: ""),
            "link" to productUrl,
            "productId" to productId,
            "encodeProductCode" to encodeProductCode,
            "dataSource" to dataSource,
            "companyId" to companyId,
            "encodeCompanyId" to encodeCompanyId,
            "country" to supplierCountry,
            "year" to supplierYears,
            "supplierType" to supplierType,
        )
    }
}

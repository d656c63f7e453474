/*
 * Turns a supplier floor JSON object into a SupplierFloorModel. parse reads floorObj.data and
 * collects review, service and tag strings, two item lists via parseItemList, a jump url, a
 * normalized profile url, and a styled source label from buildSourceLabel. A floor flagged
 * hasSkeleton short-circuits to a placeholder, and a floor without data yields null. Missing
 * strings become empty, and null entries or entries lacking the needed field are skipped. Styling
 * and the service title need an app context from ThemeUtils and SourcingBase at parse time.
 */
package unnamed

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.galnetra.android.app.R
import com.galnetra.android.product.detail.floor.FloorDataParser
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.intl.android.graphics.widget.VerticalImageSpan

// ─────────────────────────── Floor Parsers ──────────────────────────────────

/**
 * Parses the Supplier info floor.
 *
 * Data path: floor.data
 * Fields used: reviews, itemList, factoryCapabilities, supplierCardAction, service, supplierTags,
 *              supplierProfileUrl, dataSourceLogo, title, companyIcon, companyName, city, country, countryTag
 */
class SupplierFloorParser : FloorDataParser {
    /**
     * Builds "dataSource · [badge] Manufacturer · year", where each part is optional and verified
     * takes precedence over verifiedPro. For example, source "X", verified, manufacturer and year
     * "5" give "X · - Manufacturer · 5", with the "-" drawn as the badge.
     */
    private fun buildSourceLabel(
        dataObj: JSONObject,
        dataSourceLogo: String
    ): Spanned {
        val builder = SpannableStringBuilder()
        val dataSource = dataObj.getString("dataSource").orEmpty()
        val year = dataObj.getString("year").orEmpty()
        val verified = dataObj.getBooleanValue("verified")
        val verifiedPro = dataObj.getBooleanValue("verifiedSupplierPro")
        val supplierType = dataObj.getString("supplierType").orEmpty()
        val isManufactory = supplierType.equals("manufacturer", ignoreCase = true)
        // Only a leading space is added for a logo; the logo itself is not inserted here.
        if (dataSourceLogo.isNotEmpty()) {
            builder.append(" ")
        }
        builder.append(dataSource)
        // Verified tag
        val verifiedTag = when {
            verified -> VerticalImageSpan(ThemeUtils.getContext(), R.drawable.ic_verified)
            verifiedPro -> VerticalImageSpan(ThemeUtils.getContext(), R.drawable.ic_verified_pro)
            else -> null
        }
        verifiedTag?.also { verifiedTagSafe ->
            if (dataSource.isNotEmpty()) {
                builder.append(" · ")
            }
            // The one-character "-" placeholder gives the image span exactly one character to
            // replace.
            val points = builder.length
            builder.append("-")
            builder.setSpan(
                verifiedTagSafe,
                points,
                points + 1,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        if (isManufactory) {
            if (builder.isNotEmpty()) {
                builder.append(" ")
            }
            val start = builder.length
            builder.append("Manufacturer")
            builder.setSpan(
                ForegroundColorSpan(getColorSafe(R.color.color_ff00346d)),
                start,
                builder.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            builder.setSpan(
                StyleSpan(Typeface.BOLD),
                start,
                builder.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        if (year.isNotEmpty()) {
            if (builder.isNotEmpty()) {
                builder.append(" · ")
            }
            builder.append(year)
        }
        return builder
    }

    override fun parse(floorObj: JSONObject): SupplierFloorModel? {
        // A skeleton floor returns a placeholder built from the key (default "supplier") and true,
        // ignoring data.
        if (floorObj.getBooleanValue("hasSkeleton")) return SupplierFloorModel(
            floorObj.getString("key") ?: "supplier", true,
        )
        val data = floorObj.getJSONObject("data") ?: return null

        val key = floorObj.getString("key") ?: "supplier"

        // reviews: titles of the review entries
        val reviews = mutableListOf<String>()
        val reviewsArr: JSONArray? = data.getJSONArray("reviews")
        reviewsArr?.let { arr ->
            for (i in 0 until arr.size) {
                val item = arr.getJSONObject(i) ?: continue
                item.getString("title")?.let { reviews.add(it) }
            }
        }

        //Parse itemList
        val itemList = parseItemList(data.getJSONArray("itemList"))

        // factoryCapabilities，数据结构和 itemList 一样
        val factoryCapabilities = parseItemList(data.getJSONArray("factoryCapabilities"))

        // companyId: jumpUrl from supplierCardAction params
        val supplierCardAction = data.getJSONObject("supplierCardAction")
        // Empty when the action, its params or jumpUrl is missing.
        val companyId = supplierCardAction
            ?.getJSONObject("params")
            ?.getString("jumpUrl").orEmpty()

        val service = mutableListOf<String>()
        data.getJSONArray("service")?.also { serviceArr ->
            for (i in 0 until serviceArr.size) {
                val serviceJson = serviceArr.getJSONObject(i) ?: continue
                serviceJson.getString("title")?.let { service.add(it) }
            }
        }

        val supplierTags = mutableListOf<String>()
        data.getJSONArray("supplierTags")?.also { supplierTagsArr ->
            for (i in 0 until supplierTagsArr.size) {
                val supplierTagJson = supplierTagsArr.getJSONObject(i) ?: continue
                supplierTagJson.getString("tagMcmsText")?.also { text ->
                    val count = supplierTagJson.getIntValue("count")
                    // A positive count is appended in parentheses: "Tag" with count 3 becomes
                    // "Tag(3)". A count of 0, or a missing count, leaves "Tag".
                    if (count > 0) {
                        supplierTags.add("$text($count)")
                    } else {
                        supplierTags.add(text)
                    }
                }
            }
        }

        val supplierProfileUrl = data.getString("supplierProfileUrl").orEmpty().let { url ->
            if (url.isNotEmpty() && !url.startsWith("https:") && !url.startsWith("http:")) {
                "https:$url"
            } else {
                url
            }
        }

        val dataSourceLogo = data.getString("dataSourceLogo").orEmpty()
        val dataSource = buildSourceLabel(data, dataSourceLogo)

        // The title falls back from data to the floor object, then to empty. rawData keeps the
        // whole data object for later use.
        return SupplierFloorModel(
            key = key,
            title = data.getString("title") ?: floorObj.getString("title") ?: "",
            companyIcon = data.getString("companyIcon") ?: "",
            companyName = data.getString("companyName") ?: "",
            dataSourceLogo = dataSourceLogo,
            dataSource = dataSource,
            city = data.getString("city") ?: "",
            country = data.getString("country") ?: "",
            countryTag = data.getString("countryTag") ?: "",
            reviews = reviews,
            itemList = itemList,
            factoryCapabilities = factoryCapabilities,
            companyId = companyId,
            supplierProfileUrl = supplierProfileUrl,
            serviceTitle = SourcingBase.getInstance().applicationContext.getString(R.string.detail_supplier_services),
            service = service,
            supplierTags = supplierTags,
            rawData = data,
        )
    }

    /**
     * Null or empty arrays give an empty list, and null entries are skipped. dataType defaults to
     * "text". The item's own title is passed separately, alongside the resolved title and tip.
     */
    fun parseItemList(itemArr: JSONArray?): List<SupplierFloorItem> {
        if (itemArr.isNullOrEmpty()) return emptyList()
        val itemList = mutableListOf<SupplierFloorItem>()
        for (i in 0 until itemArr.size) {
            val itemObj = itemArr.getJSONObject(i) ?: continue
            val titleInfoAction = itemObj.getJSONObject("titleInfoAction")

            val title: String
            val tip: String
            // When titleInfoAction exists, title and tip come only from its params. They are empty
            // if params lacks them, with no fallback to the item's own fields.
            if (titleInfoAction != null) {
                title = titleInfoAction.getJSONObject("params")?.getString("title").orEmpty()
                tip = titleInfoAction.getJSONObject("params")?.getString("tip").orEmpty()
            } else {
                title = itemObj.getString("title").orEmpty()
                tip = itemObj.getString("tip").orEmpty()
            }
            itemList.add(
                SupplierFloorItem(
                    itemObj.getString("dataType") ?: "text",
                    itemObj.getString("value") ?: "",
                    itemObj.getString("valueV2") ?: "",
                    itemObj.getString("subValue") ?: "",
                    itemObj.getString("subValueV2") ?: "",
                    itemObj.getString("title") ?: "",
                    title,
                    tip,
                )
            )
        }
        return itemList
    }
}

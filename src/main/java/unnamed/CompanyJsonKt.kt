/*
 * Maps loosely shaped supplier JSON, given as plain maps or fastjson objects, into SupplierCard
 * values and back. JSONObject.fromJson drives the read side. It builds a metrics map from itemList
 * once, then fills each field from that map, then from alternate top-level keys, then from the
 * helper extractors, and defaults to empty strings. SupplierCard.toJson writes a flat object whose
 * keys the same helpers accept, so a card can be written and read again. The helpers handle
 * missing or wrongly typed values by returning null, empty values or a fallback.
 */
package unnamed

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

fun extractMainProductId(map: Map<String, Any?>): String? {
    // A supplierMainCategories value that is missing or not a list falls through to
    // mainCategories. Only the first category and its first product id are read.
    val first = (map["supplierMainCategories"] as? List<Any?>)
        ?: (map["mainCategories"] as? List<Any?>)
        ?: return null
    val obj = first.firstOrNull() as? Map<String, Any?> ?: return null
    val ids = (obj["mainProductIds"] as? List<Any?>) ?: return null
    val value = ids.firstOrNull()?.toString()
    // An empty id returns null, so fromJson moves on to fallbackId.
    return if (value.isNullOrEmpty()) null else value
}

fun formatReorderRate(map: Map<String, Any?>): String {
    val raw = map["reorderRate"]?.toString().orEmpty()
    if (raw.isEmpty()) return ""
    // Values that already end in a percent sign pass through unchanged. A fraction is scaled to a
    // whole percent, so "0.856" gives "86%", and non-numeric text gives "".
    if (raw.endsWith("%")) return raw
    val value = raw.toDoubleOrNull() ?: return ""
    return "${String.format("%.0f", value * 100)}%"
}

private fun formatReviewScore(map: Map<String, Any?>): String {
    // This is used only when itemList has no review metric. A top-level reviewScore wins over
    // ValueResolver.getNestedValue with "review" and "reviewScore". Numbers are given one decimal,
    // so 4.56 becomes "4.6".
    val raw = map["reviewScore"] ?: ValueResolver.getNestedValue(map, "review", "reviewScore")
    val value = raw?.toString()?.toDoubleOrNull() ?: return ""
    return String.format("%.1f", value)
}

fun extractMetricsMap(map: Map<String, Any?>): Map<String, String> {
    val itemList = (map["itemList"] as? List<Any?>) ?: return emptyMap()
    val result = mutableMapOf<String, String>()
    itemList.forEach { item ->
        val itemMap = item as? Map<String, Any?> ?: return@forEach
        val title = itemMap["titleEn"]?.toString() ?: return@forEach
        val value = itemMap["value"]?.toString() ?: return@forEach
        // Titles are matched against fixed English labels, ignoring case. Unknown titles are
        // ignored, and a repeated title overwrites the earlier value.
        when {
            title.equals("On-time delivery rate", ignoreCase = true) -> result["onTimeDelivery"] = value
            title.equals("Avg. response time", ignoreCase = true) -> result["avgResponseTime"] = value
            title.equals("Ratings & reviews", ignoreCase = true) -> {
                result["reviewScore"] = value
                // The review count comes from the same item's subValue and is set only when that
                // is present.
                itemMap["subValue"]?.toString()?.let { result["reviewCount"] = it }
            }
            title.equals("Online export", ignoreCase = true) -> result["onlineRevenue"] = value
            title.equals("reorder rate", ignoreCase = true) -> result["reorderRate"] = value
            title.equals("Service response rate", ignoreCase = true) -> result["serviceResponseRate"] = value
            title.equals("export countries std", ignoreCase = true) -> result["exportCountries"] = value
        }
    }
    return result
}

fun extractHomepageUrl(map: Map<String, Any?>): String {
    // A key holding an empty string still stops the chain, because only a missing or null value
    // falls through.
    val raw = map["homepageUrl"]?.toString()
        ?: map["supplierProfileUrl"]?.toString()
        ?: map["indexUrl"]?.toString()
        ?: ""
    // A value starting with // gets "https:" prepended. Other values, including "", are returned
    // as they are.
    return if (raw.startsWith("//")) "https:$raw" else raw
}

fun extractLocation(map: Map<String, Any?>): String {
    val location = map["location"]
    // A non-empty string is used as it is. For a list, only its non-empty strings are kept, so
    // ["Shenzhen", "", 7] gives "Shenzhen". Any other type, or an empty result, falls back to the
    // address fields.
    when (location) {
        is String -> if (location.isNotEmpty()) return location
        is List<*> -> {
            val parts = location.mapNotNull { it as? String }.filter { it.isNotEmpty() }
            val joined = parts.joinToString(", ")
            if (joined.isNotEmpty()) return joined
        }
    }
    // City, province and country are joined in that order and blanks are skipped, so if all three
    // are absent the result is "".
    val addressParts = listOf(
        map["city"]?.toString()?.takeIf { it.isNotEmpty() },
        map["province"]?.toString()?.takeIf { it.isNotEmpty() },
        map["country"]?.toString()?.takeIf { it.isNotEmpty() }
    ).filterNotNull()
    return addressParts.joinToString(", ")
}

fun extractMainCategories(map: Map<String, Any?>): List<String> {
    val categories = (map["mainCategories"] as? List<Any?>) ?: return emptyList()
    // Entries may be maps with a String categoryName, or bare strings, which is the form toJson
    // writes. Other types and empty names are dropped. Unlike extractMainProductId, this does not
    // read supplierMainCategories.
    return categories.mapNotNull { item ->
        when (item) {
            is Map<*, *> -> (item as? Map<String, Any?>)?.get("categoryName") as? String
            is String -> item.takeIf { it.isNotEmpty() }
            else -> null
        }?.takeIf { it.isNotEmpty() }
    }
}

fun extractMainProducts(map: Map<String, Any?>): String {
    // Only map entries count here. The bare strings written by toJson therefore leave this list
    // empty, and the mainProducts key that toJson also writes is used instead.
    val categories = (map["mainCategories"] as? List<Any?>)?.mapNotNull {
        (it as? Map<String, Any?>)?.get("categoryName")?.toString()?.takeIf { v -> v.isNotEmpty() }
    } ?: emptyList()
    if (categories.isNotEmpty()) {
        return categories.joinToString(", ")
    }
    return map["mainProducts"]?.toString() ?: map["main_products"]?.toString() ?: ""
}

fun parseTopProducts(map: Map<String, Any?>): List<SupplierProductItem> {
    // One data source, read from the top level, is passed to every product.
    val dataSource = (map["dataSource"] ?: map["data_source"])?.toString().orEmpty()
    val productList = map["productList"] as? List<Any?> ?: return emptyList()
    val result = mutableListOf<SupplierProductItem>()
    for (item in productList) {
        val product = when (item) {
            is Map<*, *> -> item as Map<String, Any?>
            is JSONObject -> item as Map<String, Any?>
            else -> continue
        }
        // Entries that SupplierProductItem.fromMap returns as null are skipped and do not count
        // toward the limit of three.
        val parsed = SupplierProductItem.fromMap(product, dataSource)
        if (parsed != null) {
            result.add(parsed)
            if (result.size == 3) break
        }
    }
    return result
}

fun extractStringList(map: Map<String, Any?>, objKey: String, listKey: String): List<String> {
    // Both levels must have the expected types, otherwise the result is empty. Null and empty
    // entries are dropped.
    val obj = map[objKey] as? Map<String, Any?> ?: return emptyList()
    val list = obj[listKey] as? List<Any?> ?: return emptyList()
    return list.mapNotNull { it?.toString()?.takeIf { v -> v.isNotEmpty() } }
}

/**
 * @return 返回供应商摘要
 */
fun SupplierCard.toJson(): JSONObject {
    // The keys match what fromJson reads. location feeds extractLocation, mainProducts feeds the
    // extractMainProducts fallback, and a reorderRate such as "85%" passes through
    // formatReorderRate unchanged.
    return JSONObject().apply {
        put("companyId", companyId)
        put("companyName", companyName)
        put("location", locationAlias)
        put("establishedYear", establishedYearText)
        put("mainProducts", mainProductsText)
        put("reviewScore", reviewScoreValue)
        put("reviewCount", reviewCountValue)
        put("reorderRate", reorderRateValue)
        put("employeeCount", employeeCountValue)
        put("homepageUrl", homepageUrl)
        put("supplierAliId", supplierAliIdValue)
        put("dataSource", dataSource)
        put("dataSourceLogo", dataSourceLogo)
        put("verifiedSupplierPro", isVerifiedPro)
        put("verifiedSupplierSuperPro", isVerifiedSuperPro)
        put("supplierType", supplierTypeValue)
        put("country", country)
        put("serviceResponseRate", serviceResponseRateValue)
        put("onTimeDelivery", onTimeDelivery)
        put("avgResponseTime", avgResponseTime)
        put("onlineRevenue", onlineRevenue)
        put("exportCountries", exportCountries)
        put("sampleSupport", sampleSupport)
        put("chatToken", chatToken)
        put("email", email)
        put("encodeCompanyId", encodeCompanyId)
        put("companyIcon", companyIcon)
        put("recSummary", recSummaryText)
        // Each list is copied into a new ArrayList before wrapping, and products are written
        // through their own toJson.
        put("mainCategories", JSONArray(ArrayList<Any>(categories)))
        put("matchedRequirements", JSONArray(ArrayList<Any>(matchedList)))
        put("notMatchedRequirements", JSONArray(ArrayList<Any>(notMatchedList)))
        put("productList", JSONArray(ArrayList<Any>(productListValue.map { it.toJson() })))
    }
}

/**
 * @param fallbackId 当 JSON 中缺少公司 ID 时使用的兜底值
 * @return 返回供应商摘要
 */
fun JSONObject.fromJson(fallbackId: String = ""): SupplierCard {
    val map: Map<String, Any?> = this
    // Metrics parsed from itemList take precedence over same-named top-level keys. This covers the
    // review, reorder, response, delivery, revenue and export fields.
    val metrics = extractMetricsMap(map)

    // Returns the first non-null value among the keys, checked in order. An empty string counts as
    // found.
    fun getAny(vararg keys: String): Any? {
        for (key in keys) {
            map[key]?.let { return it }
        }
        return null
    }

    // The id is taken from companyId, then supplierId, then the first main product id, then
    // fallbackId.
    val idValue = getAny("companyId", "supplierId")
        ?: extractMainProductId(map)
        ?: fallbackId
    val companyIdValue = idValue.toString()
    val companyNameValue = getAny("companyName", "company_name")?.toString().orEmpty()
    val locationValue = extractLocation(map)
    val establishedYearValue = getAny("Established", "establishedYear", "year")?.toString().orEmpty()
    val mainProductsValue = extractMainProducts(map)
    val reviewScoreValue = metrics["reviewScore"]
        ?: formatReviewScore(map)
    val reviewCountValue = metrics["reviewCount"]
        ?: getAny("reviewCount")?.toString().orEmpty()
    val reorderRateValue = metrics["reorderRate"]
        ?: formatReorderRate(map)
    val employeeCountValue = getAny("staffCount", "employeeCount")?.toString().orEmpty()
    val homepageUrlValue = extractHomepageUrl(map)
    val supplierInfoMap = map["supplierInfo"] as? Map<String, Any?>
    // Looked up in supplierInfo first, then at the top level, then through
    // ValueResolver.resolveAliId on the whole object.
    val supplierAliIdValue = (
        supplierInfoMap?.get("supplierAliId")
            ?: getAny("supplierAliId")
            ?: ValueResolver.resolveAliId(this)
        ).toString()
    val dataSourceValue = getAny("dataSource", "data_source")?.toString().orEmpty()
    val dataSourceLogoValue = getAny("dataSourceLogo", "data_source_logo")?.toString().orEmpty()
    // Only the exact text "true" or "false" parses. Anything else, such as "1" or "TRUE", becomes
    // false.
    val isPro = getAny("verifiedSupplierPro")?.toString()?.toBooleanStrictOrNull() ?: false
    val isSuperPro = getAny("verifiedSupplierSuperPro")?.toString()?.toBooleanStrictOrNull() ?: false
    val supplierTypeValue = getAny("supplierType", "supplier_type")?.toString().orEmpty()
    val countryValue = getAny("country", "countryName")?.toString().orEmpty()
    val serviceResponseRateValue = metrics["serviceResponseRate"]
        ?: getAny("serviceResponseRate")?.toString().orEmpty()
    val onTimeDeliveryValue = metrics["onTimeDelivery"]
        ?: getAny("onTimeDelivery")?.toString().orEmpty()
    val avgResponseTimeValue = metrics["avgResponseTime"]
        ?: getAny("avgResponseTime")?.toString().orEmpty()
    val onlineRevenueValue = metrics["onlineRevenue"]
        ?: getAny("onlineRevenue")?.toString().orEmpty()
    val exportCountriesValue = metrics["exportCountries"]
        ?: getAny("exportCountries")?.toString().orEmpty()
    val sampleSupportValue = getAny("sampleSupport")?.toString().orEmpty()
    val chatTokenValue = getAny("chatToken")?.toString().orEmpty()
    val emailValue = getAny("email")?.toString().orEmpty()
    val encodeCompanyIdValue = getAny("encodeCompanyId", "encode_company_id")?.toString().orEmpty()
    val companyIconValue = getAny("companyIcon")?.toString().orEmpty()
    val categories = extractMainCategories(map)
    val products = parseTopProducts(map)
    val recSummary = getAny("recSummary")?.toString().orEmpty()
    // Both requirement lists are read from inside the recRationale object.
    val matchedList = extractStringList(map, "recRationale", "matchedRequirements")
    val notMatchedList = extractStringList(map, "recRationale", "notMatchedRequirements")
    return SupplierCard(
        companyId = companyIdValue,
        companyName = companyNameValue,
        locationAlias = locationValue,
        establishedYearText = establishedYearValue,
        mainProductsText = mainProductsValue,
        reviewScoreValue = reviewScoreValue,
        reviewCountValue = reviewCountValue,
        reorderRateValue = reorderRateValue,
        employeeCountValue = employeeCountValue,
        homepageUrl = homepageUrlValue,
        supplierAliIdValue = supplierAliIdValue,
        dataSource = dataSourceValue,
        dataSourceLogo = dataSourceLogoValue,
        isVerifiedPro = isPro,
        isVerifiedSuperPro = isSuperPro,
        supplierTypeValue = supplierTypeValue,
        country = countryValue,
        serviceResponseRateValue = serviceResponseRateValue,
        onTimeDelivery = onTimeDeliveryValue,
        avgResponseTime = avgResponseTimeValue,
        onlineRevenue = onlineRevenueValue,
        exportCountries = exportCountriesValue,
        sampleSupport = sampleSupportValue,
        chatToken = chatTokenValue,
        email = emailValue,
        encodeCompanyId = encodeCompanyIdValue,
        companyIcon = companyIconValue,
        categories = categories,
        productListValue = products,
        recSummaryText = recSummary,
        matchedList = matchedList,
        notMatchedList = notMatchedList,
    )
}

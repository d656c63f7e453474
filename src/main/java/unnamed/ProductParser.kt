/*
 * Builds a ProductCardData from a loosely keyed product record held in a fastjson JSONObject.
 * parseProduct reads each field from a primary key and then from alias keys, and turns values into
 * strings that default to empty. List-shaped fields go to the top-level helpers for image URLs,
 * sell points, looping selling points and seller ids; these helpers only read the map and return
 * new values. The image list is computed first because referenceImage falls back to its first
 * entry.
 */
package unnamed

import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product.LoopSellingPoint
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product.RecRationale
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/**
 * Picks image URLs in priority order: picUrl (a list or a single string, each passed through
 * ensureHttpsScheme), then imageUrls, then mainPic, then imageUrl/imgUrl/image. A map with none of
 * these yields an empty list.
 */
fun extractImageUrls(map: Map<String, Any?>): List<String> {
    val picUrlValue = map["picUrl"]
    val mainPicValue = map["mainPic"]
    val primary = mainPicValue?.toString()

    val picUrls = when (picUrlValue) {
        is List<*> -> {
            // Non-string entries are dropped, and a list that ends up empty becomes null so the
            // later sources are tried.
            picUrlValue.filterIsInstance<String>()
                .map(ValueResolver::ensureHttpsScheme)
                .filter { it.isNotEmpty() }
                .ifEmpty { null }
        }
        is String -> ValueResolver.ensureHttpsScheme(picUrlValue).takeIf { it.isNotEmpty() }?.let(::listOf)
        else -> null
    }

    if (!picUrls.isNullOrEmpty()) {
        if (primary != null) {
            // 将包含主图的地址移到首位
            val primaryIndex = picUrls.indexOfFirst { url -> url.contains(primary) }
            // Index 0 needs no move, and -1 means no URL contains mainPic, so both keep the
            // original order. Example: [a.jpg, cdn/x.jpg, c.jpg] with mainPic "x.jpg" becomes
            // [cdn/x.jpg, a.jpg, c.jpg].
            if (primaryIndex > 0) {
                val primaryUrl = picUrls[primaryIndex]
                val remaining = picUrls.filterIndexed { idx, _ -> idx != primaryIndex }
                return listOf(primaryUrl) + remaining
            }
        }
        return picUrls
    }

    // imageUrls entries are returned as stored, without ensureHttpsScheme. A non-list value, or
    // one holding only empty strings, falls through to mainPic.
    map["imageUrls"]?.let { value ->
        if (value is List<*>) {
            val list = value.filterIsInstance<String>().filter { it.isNotEmpty() }
            if (list.isNotEmpty()) return list
        }
    }

    primary?.takeIf { it.isNotEmpty() }?.let { return listOf(ValueResolver.ensureHttpsScheme(it)) }

    // The elvis chain skips only absent or null keys, so an empty imageUrl stops the search and
    // leads to the empty result.
    val fallback = (map["imageUrl"] ?: map["imgUrl"] ?: map["image"])?.toString()
    if (!fallback.isNullOrEmpty()) {
        return listOf(ValueResolver.ensureHttpsScheme(fallback))
    }

    return emptyList()
}

/**
 * Returns trimmed, non-blank strings from pvSellPoints. A missing or non-list value, or one
 * holding only blanks, gives an empty list.
 */
fun extractSellPoints(map: Map<String, Any?>): List<String> {
    return (map["pvSellPoints"] as? List<*>)
        ?.filterIsInstance<String>()
        ?.map { it.trim() }
        ?.filter { it.isNotEmpty() }
        ?.ifEmpty { null }
        ?: emptyList()
}

/**
 * Numeric scores get one decimal, e.g. "4.56" becomes "4.6" and "5" becomes "5.0". Non-numeric
 * text is kept as is, and a missing key gives an empty string.
 */
private fun formatReviewScore(map: Map<String, Any?>): String {
    val value = map["reviewScore"]?.toString() ?: return ""
    val numeric = value.toDoubleOrNull()
    return if (numeric != null) String.format("%.1f", numeric) else value
}

/**
 * Accepts only a fastjson JSONArray under loopSellingPoints, so a plain List yields nothing.
 * String items become text-only points. Object items need a non-empty text and take prefixIcons
 * and textColor optionally; any other item type is ignored.
 */
fun parseLoopSellingPoints(map: Map<String, Any?>): List<LoopSellingPoint> {
    val array = map["loopSellingPoints"] as? JSONArray ?: return emptyList()
    if (array.isEmpty()) return emptyList()

    val result = mutableListOf<LoopSellingPoint>()
    array.forEach { element ->
        when (element) {
            is String -> {
                if (element.isNotEmpty()) {
                    result += LoopSellingPoint(text = element)
                }
            }
            is JSONObject -> {
                val text = element.getString("text")?.takeIf { it.isNotEmpty() } ?: return@forEach
                // A missing prefixIcons array becomes an empty icon list; non-string and empty
                // icons are dropped.
                val icons = (element.getJSONArray("prefixIcons") ?: JSONArray())
                    .mapNotNull { it as? String }
                    .filter { it.isNotEmpty() }
                val color = element.getString("textColor")?.takeIf { it.isNotEmpty() }
                result += LoopSellingPoint(text = text, prefixIcons = icons, textColor = color)
            }
        }
    }
    return result
}

/**
 * Returns one String id, which parseProduct stores as companyId. The candidates mix company,
 * member, seller, login and store ids from the top level, extendAttributes and imTokenModel.
 */
fun extractMemberIds(map: Map<String, Any?>): String {
    // 按顺序依次尝试各候选字段
    return ValueResolver.firstNonBlank(
        map["companyId"],
        map["memberId"],
        map["id"],
        ValueResolver.getNestedValue(map, "extendAttributes", "companyId"),
        ValueResolver.getNestedValue(map, "extendAttributes", "memberId"),
        ValueResolver.getNestedValue(map, "extendAttributes", "sellerMemberId"),
        ValueResolver.getNestedValue(map, "extendAttributes", "sellerId"),
        ValueResolver.getNestedValue(map, "extendAttributes", "sellerUserId"),
        ValueResolver.getNestedValue(map, "extendAttributes", "userMemberId"),
        ValueResolver.getNestedValue(map, "extendAttributes", "custId"),
        ValueResolver.getNestedValue(map, "extendAttributes", "loginId"),
        ValueResolver.getNestedValue(map, "extendAttributes", "storeId"),
        ValueResolver.getNestedValue(map, "imTokenModel", "sellerId"),
        ValueResolver.getNestedValue(map, "imTokenModel", "memberId"),
        ValueResolver.getNestedValue(map, "imTokenModel", "userId"),
        ValueResolver.getNestedValue(map, "imTokenModel", "sellerSeq"),
        ValueResolver.getNestedValue(map, "imTokenModel", "memberSeq")
    )
}

fun JSONObject.parseProduct(): ProductCardData {
    val imageUrls = extractImageUrls(this)
    // Both camelCase and snake_case keys are accepted here, as for the encode and supplier-type
    // fields below.
    val dataSource = (this["dataSource"] ?: this["data_source"])?.toString().orEmpty()
    // The comparison is exact and case-sensitive, so "1688.COM" or a padded value leaves is1688
    // false and the 1688-only ids empty.
    val is1688 = dataSource == "1688.com"

    val memberIds = extractMemberIds(this)

    val productCode = (this["productCode"] ?: this["productId"])?.toString().orEmpty()

    // Each elvis chain falls through only on absent or null values, so an empty productName still
    // wins over title.
    val title = (this["productName"] ?: this["subjectTrans"] ?: this["title"])?.toString().orEmpty()
    val price = (this["price"] ?: this["priceDisplay"])?.toString().orEmpty()
    val moq = (this["moq"])?.toString().orEmpty()
    val supplier = (this["companyName"] ?: this["supplierName"])?.toString().orEmpty()
    val productUrl = (this["productUrl"] ?: this["detailUrl"] ?: this["offerDetailUrl"])?.toString().orEmpty()
    val supplierYears = (this["companyEstablishedYear"] ?: this["year"] ?: this["goldSupplierYears"] ?: this["supplierYears"])?.toString().orEmpty()
    val supplierCountry = (this["country"] ?: this["city"] ?: this["countryCode"] ?: this["supplierCountry"])?.toString().orEmpty()
    val reviewScore = formatReviewScore(this)
    val aliId = ValueResolver.resolveAliId(this)
    val dataSourceLogo = (this["dataSourceLogo"] ?: this["data_source_logo"])?.toString().orEmpty()
    // toBooleanStrictOrNull accepts only exactly "true" or "false"; "TRUE", "1" or a missing key
    // all give false.
    val verified = (this["verified"])?.toString()?.toBooleanStrictOrNull() ?: false
    val verifiedPro = (this["verifiedPro"])?.toString()?.toBooleanStrictOrNull() ?: false
    // Uses referenceImage when non-empty, otherwise the first resolved image URL, otherwise an
    // empty string.
    val referenceImage = (this["referenceImage"]?.toString()?.takeIf { it.isNotEmpty() }
        ?: imageUrls.firstOrNull()).orEmpty()
    val chatToken = (this["chatToken"])?.toString().orEmpty()

    val encodeProductCode = (this["encodeProductCode"] ?: this["encode_product_code"])?.toString().orEmpty()
    val encodeCompanyId = (this["encodeCompanyId"] ?: this["encode_company_id"])?.toString().orEmpty()
    val supplierType = (this["supplierType"] ?: this["supplier_type"])?.toString().orEmpty()
    val reorderRate = (this["reorderRate"])?.toString().orEmpty()
    val responseTime = (this["responseTime"])?.toString().orEmpty()
    val pvSellPoints = extractSellPoints(this)
    val recRationaleMap = this["recRationale"] as? JSONObject
    // A recRationale that is not a JSONObject leaves this null; otherwise fastjson maps its fields
    // onto RecRationale.
    val recRationale = recRationaleMap?.toJavaObject(RecRationale::class.java)
    val loopSellingPoints = parseLoopSellingPoints(this)

    // 1688 专用底层 ID，仅 1688.com 类型才填充
    val mainAliId = if (is1688) {
        ValueResolver.firstNonBlank(
            this["mainAliId"],
            ValueResolver.getNestedValue(this, "extendAttributes", "mainAliId")
        )
    } else ""
    val offerId = if (is1688) {
        ValueResolver.firstNonBlank(
            this[if (!this.containsKey("chatOfferId")) "productId" else "chatOfferId"]
        )
    } else ""

    return ProductCardData(
        companyId = memberIds,
        productId = productCode,
        title = title,
        imageUrls = imageUrls,
        price = price,
        moq = moq,
        companyName = supplier,
        productUrl = productUrl,
        supplierYears = supplierYears,
        supplierCountry = supplierCountry,
        reviewScore = reviewScore,
        supplierAliId = aliId,
        dataSource = dataSource,
        dataSourceLogo = dataSourceLogo,
        verified = verified,
        verifiedPro = verifiedPro,
        referenceImage = referenceImage,
        chatToken = chatToken,
        encodeProductCode = encodeProductCode,
        encodeCompanyId = encodeCompanyId,
        supplierType = supplierType,
        reorderRate = reorderRate,
        responseTime = responseTime,
        pvSellPoints = pvSellPoints,
        recRationale = recRationale,
        loopSellingPoints = loopSellingPoints,
        mainAliId = mainAliId,
        chatOfferId = offerId
    )
}

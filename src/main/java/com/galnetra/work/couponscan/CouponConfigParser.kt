/*
 * Turns a raw JSON page config into CouponSrcConfig entries, then maps a scanned src to a
 * CouponSrcResolveResult. parseConfig walks the JSON tree to the component named srcSchemaMap and
 * builds one entry per key of its map. resolveFromConfig matches that src against primary keys
 * first and aliases second, then checks biz and the required fields. resolveCouponSource chains
 * the two steps for callers that hold only raw JSON. The object keeps no state between calls.
 */
package com.galnetra.work.couponscan

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

import unnamed.CouponSrcConfig
import unnamed.CouponSrcEntry
import unnamed.CouponSrcResolution

internal object CouponConfigParser {

    private const val SRC_SCHEMA_MAP_KEY = "srcSchemaMap"
    private const val SUBSCRIPTION_COUPON_TYPE = "subscription_coupon"

    fun parseConfig(rawConfigJson: String?): CouponSrcConfig? {
        if (rawConfigJson.isNullOrBlank()) {
            return null
        }

        // Malformed JSON yields null rather than an exception, and resolveCouponSource reports
        // that as Invalid.
        val root = runCatching {
            JSON.parse(rawConfigJson)
        }.getOrNull() ?: return null

        val component = findComponent(root, SRC_SCHEMA_MAP_KEY) ?: return null
        val componentData = component.getJSONObject("componentData") ?: return null
        // If there is no nested srcSchemaMap object, the direct children of componentData are read
        // as the source map.
        val srcMap = componentData.getJSONObject(SRC_SCHEMA_MAP_KEY) ?: componentData

        // Blank keys and non-object values are dropped. Entry order follows the JSON object's
        // iteration order, which decides firstOrNull ties.
        val entries = srcMap.entries.mapNotNull { (srcKey, item) ->
            if (srcKey.isBlank()) {
                return@mapNotNull null
            }
            (item as? JSONObject)?.let { parseSourceEntry(srcKey, it) }
        }

        return CouponSrcConfig(entries = entries)
    }

    fun resolveCouponSource(
        rawConfigJson: String?,
        sourceSrc: String?,
    ): CouponSrcResolveResult {
        if (sourceSrc.isNullOrBlank()) {
            return CouponSrcResolveResult.Invalid
        }

        val config = parseConfig(rawConfigJson)
            ?: return CouponSrcResolveResult.Invalid

        return resolveFromConfig(config, sourceSrc)
    }

    fun resolveFromConfig(config: CouponSrcConfig, sourceSrc: String): CouponSrcResolveResult {
        // 当前优先匹配主 `srcValue`。
        // 未命中时：
        // 1. 再匹配 `aliasList`；
        // 2. 当命中多个 alias 时，按“主 srcValue 排序最小”规则取第一个；
        // 3. `Hit` 一律返回命中主 srcValue 后的优惠券解析结果。
        val matchedBySrcValue = config.entries.firstOrNull { it.srcValue == sourceSrc }
        val shouldApplyAliasFallback = matchedBySrcValue == null

        val matchedByAlias = if (shouldApplyAliasFallback) {
            // sourceSrc is compared untrimmed against aliases that were trimmed at parse time, so
            // " x" does not match alias "x".
            config.entries
                .filter { sourceSrc in it.aliasList }
                .minByOrNull { it.srcValue }
        } else {
            null
        }

        // The checks run in a fixed order: Unknown before NotCoupon before MissingFields. An entry
        // with an empty biz therefore reports NotCoupon even if its fields are missing.
        val entry = matchedBySrcValue ?: matchedByAlias ?: return CouponSrcResolveResult.Unknown

        if (entry.bizValue != SUBSCRIPTION_COUPON_TYPE) {
            return CouponSrcResolveResult.NotCoupon
        }

        val productId = entry.productIdValue
        val couponValue = entry.couponValue
        if (productId.isNullOrBlank() || couponValue.isNullOrBlank()) {
            return CouponSrcResolveResult.MissingFields
        }

        return CouponSrcResolveResult.Hit(
            CouponSrcResolution(
                sourceSrc = sourceSrc,
                canonicalSrc = entry.srcValue,
                productId = productId,
                coupon = couponValue,
            ),
        )
    }

    private fun parseSourceEntry(srcKey: String, data: JSONObject): CouponSrcEntry {
        // An entry without a query object is still kept with an empty biz, so it resolves to
        // NotCoupon instead of Unknown.
        val query = data.getJSONObject("query") ?: return CouponSrcEntry(
            srcValue = srcKey,
            aliasList = emptyList(),
            bizValue = "",
            productIdValue = null,
            couponValue = null,
        )

        // An androidQuery at entry level takes precedence over one nested inside query.
        val androidQuery = data.getJSONObject("androidQuery")
            ?: query.getJSONObject("androidQuery")
        val bizValue = query.getString("biz")?.trim().orEmpty()
        val aliasList = data.getJSONArray("aliases")
            ?.mapNotNull { it as? String }
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            .orEmpty()
        // Only id is URL-decoded, so "a%2Fb" becomes "a/b". The coupon value stays as written
        // apart from trimming.
        val productIdValue = androidQuery?.getString("id")?.trim()?.let { urlDecode(it) }
        val couponValue = androidQuery?.getString("coupon")?.trim()

        return CouponSrcEntry(
            srcValue = srcKey,
            aliasList = aliasList,
            bizValue = bizValue,
            productIdValue = productIdValue,
            couponValue = couponValue,
        )
    }

    private fun findComponent(root: Any, componentName: String): JSONObject? {
        val components = mutableListOf<JSONObject>()
        collectComponents(root, components)
        // Returns the first match in depth-first collection order.
        return components.firstOrNull { it.getString("componentName") == componentName }
    }

    private fun collectComponents(node: Any?, out: MutableList<JSONObject>) {
        when (node) {
            is JSONObject -> {
                // A node with a componentName is collected as a whole, and its own children are
                // not searched.
                if (node.containsKey("componentName")) {
                    out.add(node)
                    return
                }
                // The search descends only through "data" values and "component" arrays; other
                // keys are ignored.
                node.get("data")?.let { collectComponents(it, out) }
                node.getJSONArray("component")?.forEach { child ->
                    if (child is JSONObject) {
                        collectComponents(child, out)
                    }
                }
            }

            is JSONArray -> {
                node.forEach { child ->
                    if (child is JSONObject) {
                        collectComponents(child, out)
                    }
                }
            }
        }
    }

    private fun urlDecode(value: String): String {
        return runCatching {
            // A malformed escape such as "%zz" makes decode throw, and the trimmed raw value is
            // returned unchanged.
            URLDecoder.decode(value, StandardCharsets.UTF_8.name())
        }.getOrDefault(value)
    }
}

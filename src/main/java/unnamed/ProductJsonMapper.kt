/*
 * Converts fastjson product and supplier objects into message objects and payload objects.
 * buildProductPayload copies a fixed set of fields and fills absent strings with defaults such as
 * "", "CN" or "0". It also derives the first picture URL, the price and the product id. When no
 * price string is given, it falls back to formatPriceRange, which reduces the quantity-price tiers
 * to one value or a min-max range. The two message builders wrap one product or supplier in a list
 * under a conversation id.
 */
package unnamed

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

object ProductJsonMapper {
    
    /**
     * Returns "" when quantityPrices is missing or empty, or when no tier has a parseable price.
     * Otherwise it returns the first currency prefix followed by the lowest and highest prices.
     * For tiers "US$1.50" and "US$3", the result is "US$1.5-3".
     */
    fun formatPriceRange(productData: JSONObject): String {
        val quantityPrices = productData.getJSONArray("quantityPrices")
        if (quantityPrices == null || quantityPrices.isEmpty()) {
            return ""
        }
        
        val prices = mutableListOf<Double>()
        var currencySymbol = ""
        
        for (i in quantityPrices.indices) {
            val priceObj = quantityPrices.getJSONObject(i)
            priceObj?.getString("price")?.let { priceStr ->
                val cleanPrice = priceStr.replace(",", "")
                val regex = Regex("([^\\d]*?)([\\d.]+)")
                val matchResult = regex.find(cleanPrice)
                matchResult?.let {
                    // Only the first tier with a non-empty prefix sets the symbol. An empty prefix
                    // leaves the symbol empty, so a later tier can still set it.
                    if (currencySymbol.length == 0) {
                        currencySymbol = it.groupValues[1].trim()
                    }
                    it.groupValues[2].toDoubleOrNull()?.let { priceValue ->
                        prices.add(priceValue.toDouble())
                    }
                }
            }
        }
        
        if (prices.isEmpty()) {
            return ""
        }
        
        val minPrice = prices.min()
        val maxPrice = prices.max()
        
        // Whole values drop the ".0" that Double.toString would add, so 3.0 prints as "3".
        fun formatNumber(value: Double): String {
            return if (value == value.toLong().toDouble()) {
                value.toLong().toString()
            } else {
                value.toString()
            }
        }
        
        // Equal minimum and maximum give a single price instead of a range such as "$5-5".
        return if (minPrice == maxPrice) {
            "$currencySymbol${formatNumber(minPrice)}"
        } else {
            "$currencySymbol${formatNumber(minPrice)}-${formatNumber(maxPrice)}"
        }
    }


    /**
     * conversationId may be null and is stored as given. The one product goes into a
     * single-element list under "products".
     */
    fun buildProductMessage(conversationId: String?, productInfo: JSONObject): JSONObject {
        return JSONObject().also { msg ->
            msg["cid"] = conversationId
            msg["from"] = "app"
            msg["region"] = "newDetail"
            msg["products"] = arrayListOf(productInfo)
        }
    }


    /**
     * Unlike the product message, this sets no region and requires a non-null id.
     */
    fun buildSupplierMessage(conversationId: String, supplierInfo: JSONObject): JSONObject {
        return JSONObject().also { msg ->
            msg["cid"] = conversationId
            msg["from"] = "app"
            msg["suppliers"] = arrayListOf(supplierInfo)
        }
    }


    /**
     * dataSource may be null. The int, long and boolean fields use fastjson's value getters, which
     * give 0 or false when a key is absent.
     */
    fun buildProductPayload(dataSource: String?, productData: JSONObject): JSONObject {
        return JSONObject().also { target ->
            target["dataSource"] = dataSource
            target["categoryId"] = productData.getIntValue("categoryId")
            target["city"] = productData.getString("city") ?: ""
            target["companyId"] = productData.getString("companyId") ?: ""
            target["companyLogo"] = productData.getString("companyLogo") ?: ""
            target["companyName"] = productData.getString("companyName") ?: ""
            target["country"] = productData.getString("country") ?: "CN"
            target["dataSourceLogo"] = productData.getString("dataSourceLogo") ?: ""
            target["mainAliId"] = productData.getLongValue("mainAliId")
            target["moq"] = productData.getString("moq") ?: ""
            
            // picUrl is written only when the key exists. A present key with a null array gives an
            // empty list, and firstPicUrl is then "".
            val picUrls = if (productData.containsKey("picUrl")) {
                val picUrlArray = productData.getJSONArray("picUrl")
                val picUrlList = mutableListOf<String>()
                
                for (i in 0 until (picUrlArray?.size ?: 0)) {
                    picUrlList.add(picUrlArray.getString(i))
                }
                
                target["picUrl"] = picUrlList
                
                if (picUrlList.isNotEmpty()) picUrlList[0] else ""
            } else {
                ""
            }
            target["firstPicUrl"] = picUrls
            
            // A non-empty price string is used first. Otherwise the price comes from the quantity
            // tiers and may be "".
            val price = productData.getString("price") ?: ""
            if (price.length > 0) {
                target["price"] = price
            } else {
                target["price"] = formatPriceRange(productData)
            }
            
            // A non-empty productId is stored as a Long. If productId is missing or empty,
            // productCode becomes the id when present; if neither exists, the key is left out.
            val productId = productData.getString("productId")
            if (productId.isNullOrEmpty()) {
                productData.getString("productCode")?.let { productCode ->
                    target["productId"] = productCode
                }
            } else {
                target["productId"] = productData.getLongValue("productId")
            }
            
            target["productCode"] = productData.getString("productCode")
            target["productName"] = productData.getString("productName") ?: ""
            target["productUrl"] = productData.getString("productUrl") ?: ""
            
            // The tiers are passed through unchanged, and only when the key is present.
            if (productData.containsKey("quantityPrices")) {
                target["quantityPrices"] = productData.getJSONArray("quantityPrices")
            }
            
            target["replyAvgTime"] = productData.getString("replyAvgTime") ?: ""
            target["reviewCount"] = productData.getString("reviewCount") ?: "0"
            target["reviewScore"] = productData.getString("reviewScore") ?: "0"
            target["unit"] = productData.getString("unit") ?: ""
            target["verified"] = productData.getBooleanValue("verified")
            target["verifiedPro"] = productData.getBooleanValue("verifiedPro")
            target["year"] = productData.getString("year") ?: ""
            target["portraitPath"] = productData.getString("portraitPath") ?: ""
            
            // The key is written only for a non-zero id, so an absent or zero supplierAliId leaves
            // it out.
            val supplierAliId = productData.getLongValue("supplierAliId")
            if (supplierAliId != 0L) {
                target["supplierAliId"] = supplierAliId
            }
            
            target["supplierName"] = productData.getString("supplierName") ?: ""
            target["chatToken"] = productData.getString("chatToken") ?: ""
        }
    }


    /**
     * Absent strings default to "", except dataSource, which has a fixed default. Unlike the
     * product payload, supplierAliId and mainAliId are always written, as 0 when absent.
     */
    fun buildSupplierPayload(supplierData: JSONObject): JSONObject {
        return JSONObject().apply {
            put("companyName", supplierData.getString("companyName") ?: "")
            put("companyId", supplierData.getString("companyId") ?: "")
            put("dataSource", supplierData.getString("dataSource") ?: "Alibaba.com")
            put("dataSourceLogo", supplierData.getString("dataSourceLogo") ?: "")
            put("portraitPath", supplierData.getString("portraitPath") ?: "")
            put("replyAvgTime", supplierData.getString("replyAvgTime") ?: "")
            put("supplierName", supplierData.getString("supplierName") ?: "")
            put("verified", supplierData.getBooleanValue("verified"))
            put("verifiedPro", supplierData.getBooleanValue("verifiedPro"))
            put("chatToken", supplierData.getString("chatToken") ?: "")
            put("supplierAliId", supplierData.getLongValue("supplierAliId"))
            put("mainAliId", supplierData.getLongValue("mainAliId"))
        }
    }
}

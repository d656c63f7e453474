/*
 * Holds one product entry parsed from a loosely typed map and writes it back out as a fastjson
 * JSONObject with the same seven keys. fromMap rejects entries that have no image URL and passes
 * the URL through ValueResolver.ensureHttpsScheme. It turns the other fields into strings, using
 * empty or caller-given defaults.
 */
package unnamed

import com.alibaba.fastjson.JSONObject

/**
 * 解析后的产品项
 */
data class SupplierProductItem(
    val productId: String = "",
    val productName: String = "",
    val picUrl: String = "",
    val price: String = "",
    val moq: String = "",
    val dataSource: String = "",
    val encodeProductCode: String = ""
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json["productId"] = productId
        json["productName"] = productName
        json["picUrl"] = picUrl
        json["price"] = price
        json["moq"] = moq
        json["dataSource"] = dataSource
        json["encodeProductCode"] = encodeProductCode
        return json
    }

    companion object {
        fun fromMap(map: Map<String, Any?>, dataSource: String = ""): SupplierProductItem? {
            val picUrl = extractPicUrl(map)
            if (picUrl.isEmpty()) return null
            return SupplierProductItem(
                productId = map["productId"]?.toString().orEmpty(),
                productName = map["productName"]?.toString().orEmpty(),
                picUrl = ValueResolver.ensureHttpsScheme(picUrl),
                price = map["price"]?.toString().orEmpty(),
                moq = map["moq"]?.toString().orEmpty(),
                dataSource = map["dataSource"]?.toString() ?: dataSource,
                encodeProductCode = (map["encodeProductCode"] ?: map["encode_product_code"])?.toString().orEmpty()
            )
        }

        /**
         * 从商品数据中提取图片 URL
         * 支持 picUrl 或 imageUrl，可能是 List 或 String
         */
        private fun extractPicUrl(map: Map<String, Any?>): String {
            val picUrlValue = map["picUrl"]
            return when {
                // Only the first list element is used; an empty list yields an empty string, and
                // imageUrl is not consulted in that case.
                picUrlValue is List<*> -> picUrlValue.firstOrNull()?.toString().orEmpty()
                picUrlValue is String -> picUrlValue
                else -> map["imageUrl"]?.toString().orEmpty()
            }
        }
    }
}

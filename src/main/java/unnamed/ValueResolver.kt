/*
 * Reads string values from loosely typed nested maps.
 */
package unnamed

object ValueResolver {
    fun getNestedValue(map: Map<String, Any?>, parentKey: String, childKey: String): Any? {
        // Returns null when the parent key is missing or holds a non-map.
        val nestedMap = map[parentKey] as? Map<*, *> ?: return null
        return nestedMap[childKey]
    }

    fun firstNonBlank(vararg values: Any?): String {
        // Turns each value into a string, skips nulls, blank text and the literal "null", and
        // returns the first one left, or "" if none remains.
        return values
            .asSequence()
            .mapNotNull { it?.toString() }
            .firstOrNull { it.isNotBlank() && it != "null" }
            .orEmpty()
    }

    fun ensureHttpsScheme(url: String): String {
        return if (url.startsWith("//")) "https:$url" else url
    }

    /**
     * Top-level keys are tried before extendAttributes, with imTokenModel last. For example, a
     * blank supplierAliId and a mainAliId of 42 give "42".
     */
    fun resolveAliId(map: Map<String, Any?>): String {
        return firstNonBlank(
            map["supplierAliId"],
            map["mainAliId"],
            map["contactAliId"],
            map["ownerAliId"],
            map["supplierId"],
            getNestedValue(map, "extendAttributes", "mainAliId"),
            getNestedValue(map, "extendAttributes", "supplierAliId"),
            getNestedValue(map, "extendAttributes", "sellerAliId"),
            getNestedValue(map, "extendAttributes", "aliMemberId"),
            getNestedValue(map, "imTokenModel", "sellerAliId")
        )
    }
}

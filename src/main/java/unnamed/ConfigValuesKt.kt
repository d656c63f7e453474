/*
 * Top-level functions with fixed JVM names that hand each config read to a helper unchanged:
 * getDefaultInt and getStringOrNull go to ConfigDefaults, and all the others go to ConfigLookup.
 * None adds checks of its own, so any bounds and defaults take effect inside those helpers.
 */
package unnamed

@JvmName("getDefaultInt")
internal fun getDefaultInt(): Int {
    return ConfigDefaults.getDefaultInt()
}

@JvmName("getIntOrDefault")
internal fun getIntOrDefault(key: String, defaultValue: Int, min: Int, max: Int): Int {
    return ConfigLookup.getIntOrDefault(key, defaultValue, min, max)
}

@JvmName("getLongOrDefault")
internal fun getLongOrDefault(key: String, defaultValue: Long, min: Long, max: Long): Long {
    return ConfigLookup.getLongOrDefault(key, defaultValue, min, max)
}

@JvmName("getStringOrNull")
internal fun getStringOrNull(key: String): String? {
    return ConfigDefaults.getStringOrNull(key)
}

internal fun getStringOrDefault(key: String, defaultValue: String): String {
    return ConfigLookup.getStringOrDefault(key, defaultValue)
}

internal fun getBooleanOrDefault(key: String, defaultValue: Boolean): Boolean {
    return ConfigLookup.getBooleanOrDefault(key, defaultValue)
}

/**
 * Key, bounds, mask and marker go through as given, and a null key is accepted and forwarded as
 * is.
 */
internal fun getIntWithMask(key: String?, defaultValue: Int, min: Int, max: Int, mask: Int, marker: Any?): Int {
    return ConfigLookup.getIntWithMask(key, defaultValue, min, max, mask, marker)
}

internal fun getLongWithMask(key: String?, defaultValue: Long, min: Long, max: Long, mask: Int, marker: Any?): Long {
    return ConfigLookup.getLongWithMask(key, defaultValue, min, max, mask, marker)
}

/*
 * Shared request keys and values, plus a region name: "CN" when SdkRegion.isChina, otherwise
 * "GLOBAL".
 */
package unnamed

/**
 * 共享常量。
 */
object SdkConstants {
    const val SOURCE: String = "source"
    const val APP_NAME: String = "ACCIO_MOBILE"
    const val PACKAGE_REGION: String = "packageRegion"
    const val PACKAGE_REGION_HEADER: String = "x-package-region"
    const val PLUGIN_BINDING_VERSION: String = "pluginBindingVersion"
    const val PLUGIN_BINDING_VERSION_CODE: Int = 2

    val regionName: String
        get() = if (SdkRegion.isChina) "CN" else "GLOBAL"

    /**
     * The regionName property already compiles to a JVM method named getRegionName. The renamed
     * JVM name keeps this function from clashing with it.
     */
    @JvmName("regionNameValue")
    fun getRegionName(): String = regionName
}

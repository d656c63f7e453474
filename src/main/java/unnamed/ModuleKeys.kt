/*
 * Groups string keys and a few numeric limits as compile-time constants, which are inlined
 * wherever they are used.
 */
package unnamed

object ModuleKeys {
    const val PRODUCT_MODULE = "product"
    const val ACCOUNT_BINDING_KEY = "accountBinding"
    const val DEFAULT_INDEX = 0

    /**
     * This has the same value as PRODUCT_MODULE, so a string comparison cannot tell the two apart.
     */
    const val PRODUCT_KEY = "product"
    const val KEY_ATTRIBUTES = "keyAttributes"
    const val PICTURE = "picture"
    const val REVIEW = "review"
    const val SUPPLIER = "supplier"
    const val SIMILAR = "similar"

    const val CERTIFICATION = "certification"
    const val KEY = "key"

    const val HAS_SKELETON = "hasSkeleton"


    const val PRODUCT_CODE = "productCode"
    const val DATA_SOURCE = "dataSource"
    const val SOURCE_SITE_NAME = "Alibaba.com"
    /**
     * This equals CERTIFICATION, and SUPPLIER_SECTION equals SUPPLIER, so those pairs also match
     * interchangeably.
     */
    const val CERTIFICATION_SECTION = "certification"
    const val SUPPLIER_SECTION = "supplier"
    const val MAIN_EXPORTED_MARKETS = "mainExportedMarkets"

    const val MAX_VISIBLE_ITEMS = 5

}

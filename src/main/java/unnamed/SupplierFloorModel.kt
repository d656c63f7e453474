package unnamed

import com.alibaba.fastjson.JSONObject

/**
 * The supplier floor of the product detail page as the floor parser reads it. A floor still
 * loading carries only its key and [isLoading].
 */
class SupplierFloorModel(
    key: String,
    val isLoading: Boolean = false,
    val title: String = "",
    val companyIcon: String = "",
    val companyName: String = "",
    val dataSourceLogo: String = "",
    val dataSource: CharSequence = "",
    val city: String = "",
    val country: String = "",
    val countryTag: String = "",
    val reviews: List<String> = emptyList(),
    val itemList: List<SupplierFloorItem> = emptyList(),
    val factoryCapabilities: List<SupplierFloorItem> = emptyList(),
    val companyId: String = "",
    val supplierProfileUrl: String = "",
    val serviceTitle: String = "",
    val service: List<String> = emptyList(),
    val supplierTags: List<String> = emptyList(),
    val rawData: JSONObject? = null,
) : FloorKeyItem(key) {
    /** The service lines, as the services sheet reads them. */
    val services: List<String> get() = service

    /** The names the supplier floor view reads: profile link, icons, seller line, location (city, country), flag, review tags and the two stat grids. */
    val supplierUrl: String get() = supplierProfileUrl
    val companyIconUrl: String get() = companyIcon
    val dataSourceLogoUrl: String get() = dataSourceLogo
    val supplierInfo: CharSequence get() = dataSource
    val shortName: String get() = city
    val locationName: String get() = country
    val countryFlagUrl: String get() = countryTag
    val reviewTags: List<String> get() = reviews
    val topItems: List<SupplierStat> get() = itemList
    val bottomItems: List<SupplierStat> get() = factoryCapabilities
}

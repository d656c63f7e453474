package unnamed

/**
 * One entry of the supplier floor's item grid (or factory capabilities): how to show the value,
 * the value and sub-value in both forms, the raw title, and the title and tip its info sheet shows.
 */
data class SupplierFloorItem(
    val type: String = "text",
    val value: String = "",
    val valueV2: String = "",
    val subValue: String = "",
    val subValueV2: String = "",
    val title: String = "",
    val infoTitle: String = "",
    val infoContent: String = "",
) {
    /** The unit the stat grid prints after the value. */
    val unit: String get() = subValue
}

/** The supplier floor's stat grids show these items. */
typealias SupplierStat = SupplierFloorItem

package unnamed

/**
 * What the carrier's one-key sign-in shows before the user agrees: the masked number, the
 * carrier, and the carrier's agreement (name and link).
 */
data class CarrierInfo(
    val maskNumber: String?,
    val carrierName: String?,
    val protocolName: String?,
    val protocolUrl: String?
) {
    fun maskNumber(): String? = maskNumber

    fun protocolName(): String? = protocolName

    fun protocolUrl(): String? = protocolUrl

    fun carrierType(): String? = carrierName
}

package unnamed

/** The subscription notice banner of the Work home: its copy, its action link and its campaign. */
data class PromotionNotice(
    val title: String,
    val subtitle: String,
    val iconUrl: String?,
    val buttonText: String,
    val actionUrl: String,
    val campaignId: String?,
) {
    // Title and subtitle split into display segments, as the daily credits panel's are.
    val titleSegments: List<AccioWorkDynamicCopyTextSegment>
        get() = MessageParser.parse(title, null)

    val subtitleSegments: List<AccioWorkDynamicCopyTextSegment>
        get() = MessageParser.parse(subtitle, null)
}

package unnamed

/**
 * Both segment lists are rebuilt on every read, and only the title receives count.
 */
data class AccioWorkFreeDailyCreditsPanel(
    val title: String,
    val subtitle: String,
    val iconUrl: String?,
    val count: String?
) {
    // Subtitle split into display segments, with no count to place.
    val subtitleSegments: List<AccioWorkDynamicCopyTextSegment>
        get() = MessageParser.parse(subtitle, null)

    // Title split into display segments, with the count placed in it.
    val titleSegments: List<AccioWorkDynamicCopyTextSegment>
        get() = MessageParser.parse(title, count)
}

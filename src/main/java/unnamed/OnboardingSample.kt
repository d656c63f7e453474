package unnamed

/** Onboarding sample payload. */
data class OnboardingSample(
    val queryText: String,
    val pluginCode: String = "",
    val skillId: String = "",
    val queryDisplayText: String = "",
    /** Images by language for samples that come from a home task card. */
    val imgLinks: Map<String, String> = emptyMap(),
) {

    /** [queryDisplayText] if non-blank, else [queryText]. */
    fun resolveDisplayText(): String =
        if (queryDisplayText.isBlank()) queryText else queryDisplayText

    /**
     * Prints all four fields, including empty defaults.
     */
    override fun toString(): String =
        "AccioWorkOnboardingSample(queryText=$queryText, pluginCode=$pluginCode, " +
            "skillId=$skillId, queryDisplayText=$queryDisplayText)"
}

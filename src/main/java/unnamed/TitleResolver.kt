package unnamed

/**
 * Resolves the display title.
 *
 * Priority rule:
 *   1. If selectedOptionTitle is non-blank → return it (highest precedence)
 *   2. Else if catalogLabel is non-blank → return it
 *   3. Else → return null
 *
 * If hasAvailableOptions == false → ALWAYS return null.
 */
object TitleResolver {

    /**
     * @param catalogLabel  Label used when no option title is selected.
     * @param hasAvailableOptions  Whether any options were available; if false, no title is returned.
     * @param selectedOptionTitle  Title of the selected option, or null if none picked.
     * @return  Display text, or null if none should be shown.
     */
    fun resolveDisplayTitle(
        catalogLabel: String?,
        hasAvailableOptions: Boolean,
        selectedOptionTitle: String?,
    ): String? {
        // Checked first, so even a non-blank selection is hidden when no options exist.
        if (!hasAvailableOptions) return null

        // Explicit selection wins
        if (!selectedOptionTitle.isNullOrBlank()) return selectedOptionTitle

        // Whitespace-only values count as blank; "  " here falls through to null.
        if (!catalogLabel.isNullOrBlank()) return catalogLabel

        return null
    }
}

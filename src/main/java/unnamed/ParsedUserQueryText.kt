/*
 * Holds a parsed user query: skill names, skills text, formatted text and copyable text. It also
 * computes presence flags once at construction, which callers can check instead of inspecting each
 * field.
 */
package unnamed

data class ParsedUserQueryText(
    val skillNames: List<String>,
    val skillsText: String,
    val formatted: FormattedUserText,
    val copyableText: String
) {
    val hasFormattedText: Boolean = formatted.displayText.isNotBlank()
    val hasAnyContent: Boolean = hasFormattedText || skillNames.isNotEmpty() || formatted.inlineReferences.isNotEmpty()
    val hasSkillsWithContent: Boolean = skillNames.isNotEmpty() && (hasFormattedText || formatted.inlineReferences.isNotEmpty())
    val hasFormattedExtra: Boolean = hasFormattedText && formatted.hasPluginRanges()
    val hasCopyableText: Boolean = copyableText.isNotBlank()
}

/*
 * Pairs display text with plugin ranges; inline references default to empty.
 */
package unnamed

data class FormattedUserText(
    val displayText: String,
    val pluginRanges: List<PluginRange>,
    val inlineReferences: List<ContentPart> = emptyList()
) {
    fun hasPluginRanges(): Boolean = pluginRanges.isNotEmpty()
}

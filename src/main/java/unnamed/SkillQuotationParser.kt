/*
 * Pulls skill_quotation tags out of user message text, returning their unescaped name attributes
 * and the text without the tags, then builds a ParsedUserQueryText from those names and the
 * inline-reference parse of the remaining text.
 */
package unnamed

object SkillQuotationParser {

    /**
     * Matches a tag with a required name, an optional path and a body without '<', removing one
     * trailing line break along with the tag.
     */
    private val pattern = Regex(
        """<skill_quotation\s+name="([^"]+)"(?:\s+path="([^"]*)")?\s*>[^<]*</skill_quotation>\r?\n?"""
    )

    fun splitSkills(content: String): Pair<List<String>, String> {
        // Text without any opening tag skips the regex.
        if (!content.contains("<skill_quotation")) return emptyList<String>() to content

        val names = mutableListOf<String>()
        val stripped = pattern.replace(content) { match ->
            names.add(unescapeXml(match.groupValues[1]))
            ""
        }
        return names to stripped
    }

    fun buildPrompt(content: String): ParsedUserQueryText {
        val (skills, remaining) = splitSkills(content)
        val parsedText = InlineRefParser.parse(remaining)
        val skillsPrompt = skills.joinToString(", ")
        // Inline reference bodies come first, then the display text if it is not blank, one per
        // line.
        val contentPrompt = buildList {
            addAll(parsedText.inlineReferences.map { it.body })
            if (parsedText.displayText.isNotBlank()) add(parsedText.displayText)
        }.joinToString("\n")

        return ParsedUserQueryText(
            skillNames = skills,
            skillsText = skillsPrompt,
            formatted = parsedText,
            copyableText = contentPrompt,
        )
    }

    /**
     * "&amp;" is replaced last so "&amp;lt;" becomes "&lt;", not "<".
     */
    private fun unescapeXml(value: String): String {
        return value
            .replace("&quot;", "\"")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
    }
}

/*
 * Pulls plugin ids from @[label](plugin:id) links and skill names from skill_quotation name
 * attributes in message text.
 */
package unnamed

object ContentReferenceParser {

    fun extractPluginIds(content: String): List<String> {
        if (!content.contains("plugin:")) return emptyList()
        // Ids are trimmed, blanks dropped and repeats removed, so two links to plugin: x yield
        // [x]; skill names keep repeats.
        return PLUGIN_REF_REGEX.findAll(content)
            .mapNotNull { it.groupValues[1].trim().takeIf { id -> id.isNotEmpty() } }
            .distinct()
            .toList()
    }

    fun extractSkillNames(content: String): List<String> {
        if (!content.contains("<skill_quotation")) return emptyList()
        return SKILL_NAME_REGEX.findAll(content)
            .mapNotNull { unescapeHtml(it.groupValues[1]).takeIf { name -> name.isNotEmpty() } }
            .toList()
    }

    private fun unescapeHtml(value: String): String {
        // &amp; is replaced last, so &amp;lt; becomes &lt; rather than <.
        return value
            .replace("&quot;", "\"")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
    }

    private val PLUGIN_REF_REGEX = Regex("@\\[[^\\]]*]\\(plugin:([^)]+)\\)")
    private val SKILL_NAME_REGEX = Regex("<skill_quotation\\s+name=\"([^\"]+)\"")
}

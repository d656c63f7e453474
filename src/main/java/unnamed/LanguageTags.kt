package unnamed

import java.util.Locale

/** Language keys of per-language config in one form, so lookups by LanguageFallbacks match them. */
object LanguageTags {

    /**
     * Trimmed, '-' between parts, the language lower case and a two-letter region upper case:
     * " ZH_cn " gives "zh-CN", "en" stays "en". Blank input gives "".
     */
    fun normalizeLanguageTag(raw: String): String {
        val parts = raw.trim().split('-', '_').filter { it.isNotEmpty() }
        if (parts.isEmpty()) return ""
        return parts.mapIndexed { index, part ->
            when {
                index == 0 -> part.lowercase(Locale.ROOT)
                part.length == 2 -> part.uppercase(Locale.ROOT)
                else -> part
            }
        }.joinToString("-")
    }
}

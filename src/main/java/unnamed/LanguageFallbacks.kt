package unnamed

import java.util.Locale

/** The languages to try, in order, for content published per language. */
object LanguageFallbacks {
    /**
     * The language itself, then its base language, then English; e.g. "zh_CN" gives
     * ["zh_CN", "zh-CN", "zh", "en"]. Blank input gives ["en"].
     */
    fun resolveFallbacks(language: String): List<String> {
        val tag = language.trim()
        if (tag.isEmpty()) return listOf(DEFAULT)
        val base = tag.split('-', '_').first().lowercase(Locale.ROOT)
        return listOf(tag, tag.replace('_', '-'), base, DEFAULT).distinct()
    }

    private const val DEFAULT = "en"
}

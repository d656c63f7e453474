package unnamed

object LanguageManager {
    const val DEFAULT_LANGUAGE = "en"

    /**
     * Locale provider. When unset (the default), [currentLanguage] falls back to
     * [DEFAULT_LANGUAGE] ("en").
     */
    @Volatile
    private var localeProvider: (() -> String?)? = null

    fun setLocaleProvider(provider: () -> String?) {
        localeProvider = provider
    }

    /**
     * Current language, normalized to the project's supported set. Always non-null: the chain
     * normalize(localeProvider()) ?: DEFAULT_LANGUAGE. A throwing or null provider degrades to
     * DEFAULT_LANGUAGE.
     */
    fun currentLanguage(): String =
        normalizeLanguage(runCatching { localeProvider?.invoke() }.getOrNull()) ?: DEFAULT_LANGUAGE

    private val SUPPORTED_LANGUAGES = setOf(
        "en",
        "zh",
        "zh-TW",
        "es",
        "pt",
        "fr",
        "de",
        "ja",
        "ko",
        "it",
        "id",
        "ms",
        "hu",
        "vi",
    )

    /**
     * Normalize Android locale codes to the project's fixed language codes.
     */
    fun normalizeLanguage(raw: String?): String? {
        // Normalize locale code (lowercase, replace underscores with hyphens)
        val normalized = (
            raw?.trim()
                ?.replace('_', '-')
                ?.lowercase()
                .orEmpty()
            )
        // Null or blank input yields null, letting currentLanguage fall back to DEFAULT_LANGUAGE.
        if (normalized.isEmpty()) return null

        // Traditional Chinese mapping
        if (normalized.startsWith("zh-hant") ||
            normalized == "zh-tw" ||
            normalized == "zh-hk" ||
            normalized == "zh-mo"
        ) {
            return "zh-TW"
        }

        // Simplified Chinese mapping
        if (normalized == "zh" ||
            normalized == "zh-cn" ||
            normalized.startsWith("zh-hans")
        ) {
            return "zh"
        }

        // Indonesian mapping
        if (normalized == "in" ||
            normalized == "id" ||
            normalized.startsWith("id-")
        ) {
            return "id"
        }

        // Extract primary language code (e.g., "en-US" -> "en")
        val base = normalized.substringBefore('-')
        // e.g. "en-US" gives "en", "pt-BR" gives "pt", "ru" gives null. "zh-TW" is only reached
        // through the mapping above, since base never contains a hyphen.
        return if (base in SUPPORTED_LANGUAGES) base else null
    }
}

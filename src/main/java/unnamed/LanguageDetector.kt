package unnamed

import android.text.TextUtils

/**
 * Each UTF-16 char is tested alone against fixed ranges. Anything outside them, such as digits,
 * spaces, punctuation or other scripts, is never counted by detectLanguage.
 */
object LanguageDetector {

    /**
     * Regular expression pattern for matching Chinese characters.
     */
    private val chineseRegex = "[\\u4E00-\\u9FA5]".toRegex()

    /**
     * Regular expression pattern for matching Japanese characters (including
     * Hiragana and Katakana).
     */
    private val japaneseRegex = "[\\u3040-\\u309F\\u30A0-\\u30FF]".toRegex()

    /**
     * Regular expression pattern for matching Korean characters (Hangul).
     */
    private val koreanRegex = "[\\uAC00-\\uD7AF]".toRegex()

    /**
     * Regular expression pattern for matching Arabic characters.
     */
    private val arabicRegex = "[\\u0600-\\u06FF]".toRegex()

    /**
     * Regular expression pattern for matching Cyrillic (Russian) characters.
     */
    private val cyrillicRegex = "[\\u0400-\\u04FF]".toRegex()

    /**
     * Regular expression pattern for matching Latin characters.
     */
    private val latinRegex = "[a-zA-Z]".toRegex()

    /**
     * Counts the number of words in the given query string.
     *
     * @param query The query string.
     * @return The number of words in the query string.
     */
    @JvmStatic
    fun countWords(query: String?): Int {
        if (TextUtils.isEmpty(query)) {
            return 0;
        }
        // Non-null after the isEmpty check. Whitespace-only input returns 0.
        val trimmedQuery = query!!.trim()
        if (trimmedQuery.isEmpty()) return 0;

        var wordCount = 0
        val currentWord = StringBuilder()

        // Traverse each character in the query string
        for (i in 0 until trimmedQuery.length) {
            val char = trimmedQuery[i]
            val charStr = char.toString()

            // Each Chinese, Japanese or Korean character counts as a word of its own
            val isCJK =
                chineseRegex.containsMatchIn(charStr) || japaneseRegex.containsMatchIn(charStr) || koreanRegex.containsMatchIn(
                    charStr
                )

            // A CJK char also ends any pending word. "hello 世界 123" counts 4: hello, 世, 界 and 123,
            // since digits pass isLetterOrDigit and accumulate. Punctuation splits words, so
            // "don't" counts 2.
            if (isCJK) {
                if (currentWord.isNotEmpty()) {
                    wordCount++
                    currentWord.clear()
                }
                wordCount++
            } else if (latinRegex.containsMatchIn(charStr) || cyrillicRegex.containsMatchIn(charStr) || arabicRegex.containsMatchIn(
                    charStr
                )
            ) {
                // Process Latin, Cyrillic, and Arabic characters
                currentWord.append(char)
            } else {
                // Handle word boundaries
                if (char.isWhitespace() || !Character.isLetterOrDigit(char)) {
                    if (currentWord.isNotEmpty()) {
                        wordCount++
                        currentWord.clear()
                    }
                } else {
                    // For other character types, continue accumulating current
                    // word
                    currentWord.append(char)
                }
            }
        }

        // Don't forget to process the last word in the query string
        if (currentWord.isNotEmpty()) {
            wordCount++
        }

        return wordCount
    }

    /**
     * Detects the language of the given query string.
     *
     * @param query The query string to detect the language of.
     * @return The detected language code.
     */
    @JvmStatic
    fun detectLanguage(query: String?): String {
        if (TextUtils.isEmpty(query)) {
            // Also returned below when no character falls in any range, as for "123 !".
            return "unknown"
        }
        val query2 = query!!

        var totalChars = 0
        var zhCount = 0
        var jaCount = 0
        var koCount = 0
        var arCount = 0
        var ruCount = 0
        var enCount = 0

        for (i in 0 until query2.length) {
            val char = query2[i]
            val charStr = char.toString()

            // The ranges do not overlap, so each char lands in at most one count.
            if (chineseRegex.containsMatchIn(charStr)) {
                zhCount++
                totalChars++
            } else if (japaneseRegex.containsMatchIn(charStr)) {
                jaCount++
                totalChars++
            } else if (koreanRegex.containsMatchIn(charStr)) {
                koCount++
                totalChars++
            } else if (arabicRegex.containsMatchIn(charStr)) {
                arCount++
                totalChars++
            } else if (cyrillicRegex.containsMatchIn(charStr)) {
                ruCount++
                totalChars++
            } else if (latinRegex.containsMatchIn(charStr)) {
                enCount++
                totalChars++
            }
        }

        if (totalChars == 0) {
            return "unknown"
        }

        // Ratios are taken over counted chars only, so spaces and digits never dilute them.
        val zhRatio = zhCount.toDouble() / totalChars
        val jaRatio = jaCount.toDouble() / totalChars
        val koRatio = koCount.toDouble() / totalChars
        val arRatio = arCount.toDouble() / totalChars
        val ruRatio = ruCount.toDouble() / totalChars
        val enRatio = enCount.toDouble() / totalChars

        // If there are multiple languages with proportions exceeding 30%, it is
        // considered a mixed language.
        val threshold = 0.3
        // Up to three languages can reach 0.3. "ab中" has en 0.67 and zh 0.33, so it returns
        // "mixed".
        var activeLanguages = 0
        if (zhRatio >= threshold) activeLanguages++
        if (jaRatio >= threshold) activeLanguages++
        if (koRatio >= threshold) activeLanguages++
        if (arRatio >= threshold) activeLanguages++
        if (ruRatio >= threshold) activeLanguages++
        if (enRatio >= threshold) activeLanguages++

        if (activeLanguages > 1) {
            return "mixed"
        }

        // Ties resolve in the when order. One char of each of the six scripts gives every ratio
        // 1/6, none active, and returns "zh".
        val maxRatio = maxOf(zhRatio, jaRatio, koRatio, arRatio, ruRatio, enRatio)

        return when (maxRatio) {
            zhRatio -> "zh"
            jaRatio -> "ja"
            koRatio -> "ko"
            arRatio -> "ar"
            ruRatio -> "ru"
            enRatio -> "en"
            else -> "unknown"
        }
    }
}

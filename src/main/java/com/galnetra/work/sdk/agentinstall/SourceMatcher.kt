package com.galnetra.work.sdk.agentinstall

import java.util.Locale

/**
 * Source pattern matching used by [AccioWorkConversationOptionsCatalog.resolve].
 *
 * Rules:
 *  - Case-insensitive, whitespace-trimmed on both sides.
 *  - A pattern starting with `*` matches any source ending with the rest of
 *    the pattern; any other pattern matches exact equality only.
 *  - `*` alone never matches.
 */
object SourceMatcher {
    /**
     * @param rank 1 = exact match, 0 = wildcard match.
     * @param length Length of the matched literal (wildcard excluded), the
     *   tiebreak within a rank.
     */
    data class Score(val rank: Int, val length: Int)

    /** Higher rank beats lower; within a rank, the longer literal wins. */
    fun isBetter(score: Score, than: Score?): Boolean = when {
        than == null -> true
        /**
         * An exact match beats a wildcard match whatever the lengths: exact "ab" (1, 2) beats
         * "*xab" (0, 3).
         */
        score.rank != than.rank -> score.rank > than.rank
        else -> score.length > than.length
    }

    /**
     * Locale.ROOT keeps case folding independent of the device locale.
     */
    fun normalize(value: String): String = value.trim().lowercase(Locale.ROOT)

    /** Scores [pattern] against [source] after normalizing both; null when
     *  they do not match. */
    fun match(pattern: String, source: String): Score? {
        val normalizedPattern = normalize(pattern)
        val normalizedSource = normalize(source)
        if (normalizedPattern.isEmpty() || normalizedSource.isEmpty()) return null
        if (!normalizedPattern.startsWith("*")) {
            return if (normalizedPattern == normalizedSource) Score(1, normalizedPattern.length) else null
        }
        val rest = normalizedPattern.substring(1)
        // Without this check, "*" would match every source, because every string ends with the
        // empty string.
        if (rest.isEmpty()) return null
        // Only the leading asterisk is a wildcard. Example: "*.bar" against " Foo.BAR " scores (0,
        // 4).
        return if (normalizedSource.endsWith(rest)) Score(0, rest.length) else null
    }
}

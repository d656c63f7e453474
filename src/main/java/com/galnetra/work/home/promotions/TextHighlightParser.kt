/*
 * Splits a brace-marked string into ordered plain and highlighted parts in one pass, using one
 * StringBuilder to gather the characters between brace boundaries.
 */
package com.galnetra.work.home.promotions

object TextHighlightParser {

    data class Part(val text: String, val highlighted: Boolean)

    /**
     * Splits [value] into parts, where text wrapped in `{}` is highlighted.
     * Malformed braces make the whole value a single plain part.
     */
    fun parse(value: String): List<Part> {
        val parts = ArrayList<Part>()
        val current = StringBuilder()
        var insideHighlight = false
        for (char in value) {
            when (char) {
                '{' -> {
                    if (insideHighlight) {
                        // A nested '{' makes the string malformed.
                        return wholeAsPlain(value)
                    }
                    if (current.isNotEmpty()) {
                        parts.add(Part(current.toString(), highlighted = false))
                    }
                    current.clear()
                    insideHighlight = true
                }
                '}' -> {
                    // Also rejects empty braces, so "a{}b" becomes one plain part.
                    if (!insideHighlight || current.isEmpty()) {
                        return wholeAsPlain(value)
                    }
                    parts.add(Part(current.toString(), highlighted = true))
                    current.clear()
                    insideHighlight = false
                }
                else -> {
                    current.append(char)
                }
            }
        }

        /**
         * An unclosed '{' at the end makes the string malformed too.
         */
        if (insideHighlight) {
            return wholeAsPlain(value)
        }
        if (current.isNotEmpty()) {
            parts.add(Part(current.toString(), highlighted = false))
        }
        /**
         * Empty input yields an empty list; e.g. "Get {50%} off" yields plain "Get ", highlighted
         * "50%", plain " off".
         */
        return parts
    }

    private fun wholeAsPlain(value: String): List<Part> {
        return listOf(Part(value, highlighted = false))
    }
}

/*
 * Title-cases a character: multi-character uppercase expansions keep the first character
 * capitalized and lowercase the rest.
 */
package unnamed

import java.util.Locale

internal fun Char.titlecaseChar(): String {
    val upper = uppercase(Locale.ROOT)
    if (upper.length > 1) {
        if (this == '\u0149') return upper
        val firstbyte = upper.get(0)
        return firstbyte + upper.substring(1).lowercase()
    }
    return Character.toTitleCase(this).toString()
}

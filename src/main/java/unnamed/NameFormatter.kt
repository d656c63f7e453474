package unnamed

import java.util.Locale
import kotlin.jvm.JvmStatic

object NameFormatter {
    /**
     * Returns the first character of the first word of [displayName] in upper case,
     * or an empty string if the name has no word.
     */
    @JvmStatic
    fun capitalizeFirstWord(displayName: String): String {
        val trimmed = displayName.trim()
        // Splits on whitespace runs, e.g. "  ann lee" gives "A"; blank input returns "".
        val firstWord = trimmed.split("\\s+".toRegex()).firstOrNull { it.isNotEmpty() } ?: return ""
        val first = firstWord.take(1).uppercase(Locale.ROOT)
        return first
    }
}

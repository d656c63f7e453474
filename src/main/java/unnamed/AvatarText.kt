package unnamed

import java.util.Locale

/** The text an avatar without a picture shows for a name. */
object AvatarText {
    /**
     * The first letters of the first two words, upper-cased: "jane doe" gives "JD", "jane" gives
     * "J", and a blank name gives "".
     */
    fun initials(name: String?): String =
        name.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
            .joinToString("") { String(Character.toChars(it.codePointAt(0))) }
            .uppercase(Locale.getDefault())
}

/*
 * Accepts 1 to 128 characters: CJK ideographs, ASCII letters and digits, plus hyphen, space and
 * dot after the first character.
 */
package unnamed

object NameValidator {
    private val namePattern = Regex("^[\\u4e00-\\u9fa5a-zA-Z0-9][-\\u4e00-\\u9fa5a-zA-Z0-9 .]{0,127}$")

    fun isValidName(value: String): Boolean = namePattern.matches(value)
}

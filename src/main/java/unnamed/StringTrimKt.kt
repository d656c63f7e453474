package unnamed

/** The text without leading and trailing whitespace. */
fun CharSequence.trimWhitespace(): CharSequence = trim()

/** The text without the given characters at either end. */
fun String.trimChars(vararg chars: Char): String = trim(*chars)

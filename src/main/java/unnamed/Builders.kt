/*
 * Builds a MarkdownStyle from a builder lambda and tests strings for letters or chars at code 0x80
 * and above.
 */
package unnamed

import kotlin.ExperimentalStdlibApi

@SinceKotlin("1.9")
@ExperimentalStdlibApi
inline fun build(builderAction: MarkdownStyle.Builder.() -> Unit): MarkdownStyle {
    val builder = MarkdownStyle.Builder()
    builder.builderAction()
    return builder.build()
}

/**
 * "a1" gives true because 'a' is a letter; "123" and "" give false.
 */
internal fun String.hasNonAsciiLetter(): Boolean = this.containsNonAsciiLetter()

private fun String.containsNonAsciiLetter(): Boolean = this.any { ch ->
    ch.code >= 0x80 || ch.isLetter()
}

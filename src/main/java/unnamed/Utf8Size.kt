/*
 * Deprecated wrappers forwarding to Okio's String.utf8Size extension. ERROR level makes every call
 * fail to compile, and ReplaceWith lets the IDE rewrite callers to the extension.
 */
package unnamed

import okio.utf8Size

@Deprecated(message = "changed in Okio 2.x")
object Utf8Size {

    @Deprecated(
        level = DeprecationLevel.ERROR,
        message = "moved to extension function",
        replaceWith = ReplaceWith("string.utf8Size()", "okio.utf8Size"),
    )
    fun utf8Size(string: String): Long = string.utf8Size()

    @Deprecated(
        level = DeprecationLevel.ERROR,
        message = "moved to extension function",
        replaceWith = ReplaceWith("string.utf8Size(beginIndex, endIndex)", "okio.utf8Size"),
    )
    /**
     * Counts the UTF-8 bytes of the characters from beginIndex up to endIndex.
     */
    fun utf8SizeRange(string: String, beginIndex: Int, endIndex: Int): Long = string.utf8Size(beginIndex, endIndex)
}

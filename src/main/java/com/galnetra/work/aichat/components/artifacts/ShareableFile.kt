/*
 * Maps a file name's extension, ignoring case, to HTML, to Markdown, or to no kind.
 */
package com.galnetra.work.aichat.components.artifacts

/**
 * Classifies artifact file names by extension into the kinds of [Kind].
 */
object ShareableFile {

    enum class Kind(val raw: String) {
        HTML("html"),
        MARKDOWN("markdown"),
    }

    fun kindOf(fileName: String): Kind? {
        // With no dot the extension is empty: README gives null, Page.HTM gives HTML, and
        // notes.v2.md gives MARKDOWN.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "html", "htm", "xhtml" -> Kind.HTML
            "md", "markdown", "mdx" -> Kind.MARKDOWN
            else -> null
        }
    }

    fun isSupported(fileName: String): Boolean = kindOf(fileName) != null
}

/*
 * Classifies file names by extension for image and renderable checks, and every check goes through
 * normalizeExtension.
 */
package unnamed

object FileTypeRegistry {
    val TEXT_EXTENSIONS: Set<String> = linkedSetOf(
        "sql",
        "java",
        "kt",
        "kts",
        "ts",
        "tsx",
        "js",
        "jsx",
        "json",
        "xml",
        "css",
        "scss",
        "py",
        "rb",
        "go",
        "rs",
        "swift",
        "c",
        "cc",
        "cpp",
        "h",
        "hpp",
        "cs",
        "sh",
        "bash",
        "zsh",
        "yaml",
        "yml",
        "toml",
        "ini",
        "gradle",
        "txt",
        "log",
        "csv",
    )

    private val IMAGE_EXTENSIONS: Set<String> = linkedSetOf(
        "png",
        "jpg",
        "jpeg",
        "gif",
        "webp",
        "bmp",
        "svg",
    )

    /**
     * Drops any query or fragment, then takes the text after the last dot and lowercases it.
     * "Shot.PNG?v=2#x" gives "png", and a name with no dot gives an empty string.
     */
    fun normalizeExtension(fileName: String): String {
        return fileName
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('.', "")
            .lowercase()
    }

    fun isImageFile(fileName: String): Boolean {
        val ext = normalizeExtension(fileName)
        // svg is listed as an image extension but excluded here, while isRenderableFile still
        // accepts it.
        return ext in IMAGE_EXTENSIONS && ext != "svg"
    }

    fun isRenderableFile(fileName: String): Boolean {
        val ext = normalizeExtension(fileName)
        return ext in setOf("html", "htm", "md", "markdown", "mmd", "mermaid") ||
            ext in IMAGE_EXTENSIONS ||
            ext in TEXT_EXTENSIONS
    }
}

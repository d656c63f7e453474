/*
 * Decides whether a path or tool result counts as an artifact. Paths qualify by file extension
 * once any query or fragment is dropped, and isEligible lets an exempt caller skip the extension
 * check as long as the path is not blank.
 */
package unnamed

import com.galnetra.work.aichat.components.artifacts.ArtifactSource

object ArtifactFileRules {
    private const val IMAGE_EXT = "png|jpe?g|webp|gif|svg|bmp"
    private const val DOCUMENT_EXT =
        "$IMAGE_EXT|docx?|pptx?|xlsx?|csv|odt|ods|odp|pdf|txt|md|markdown|mmd|mermaid|rtf|html?|tex|mp[34]|wav|ogg|webm|mov|zip|tar|gz|7z|rar"
    /**
     * The pattern is anchored at the end and ignores case, so "Report.PDF" matches but "a.pdf.bak"
     * does not.
     */
    private val EXTENSION_REGEX = Regex("\\.($DOCUMENT_EXT)$", RegexOption.IGNORE_CASE)
    val builtinTools: Set<String> =
        setOf("present_files", "image_generate", "image_edit", "agent_send", "sub_agent_return")

    fun isArtifactPath(path: String): Boolean {
        val normalized = path.trim()
        if (normalized.isEmpty()) return false
        // Cuts at the first '?' and then at '#', so "img.png?w=200" is tested as "img.png".
        val clean = normalized.substringBefore('?').substringBefore('#')
        return EXTENSION_REGEX.containsMatchIn(clean)
    }

    fun isBuiltinTool(toolName: String?): Boolean =
        !toolName.isNullOrEmpty() && toolName.lowercase() in builtinTools

    fun isPresentFilesResult(toolName: String?, source: String?): Boolean =
        toolName?.lowercase() == "present_files" && source == ArtifactSource.TOOL_RESULT_EXT.raw

    fun isEligible(path: String?, exempt: Boolean): Boolean {
        val normalized = path?.trim().orEmpty()
        if (normalized.isEmpty()) return false
        if (exempt) return true
        return isArtifactPath(normalized)
    }
}

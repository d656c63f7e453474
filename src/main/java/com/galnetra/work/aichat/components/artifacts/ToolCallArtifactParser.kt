/*
 * Maps a tool name, ignoring case, and its call arguments to at most one candidate file path with
 * an operation: write gives CREATED, edit and multi_edit give MODIFIED, browser's save path gives
 * CREATED, and any other tool gives nothing.
 */
package com.galnetra.work.aichat.components.artifacts

internal object ToolCallArtifactParser {
    data class RawArtifact(
        val rawPath: String,
        val operation: ArtifactOperation,
    )

    fun rawArtifactsForTool(toolName: String?, args: Map<String, Any?>): List<RawArtifact> {
        return when (toolName?.lowercase().orEmpty()) {
            "write" -> pathArtifacts(args, ArtifactOperation.CREATED)
            "edit", "multi_edit" -> pathArtifacts(args, ArtifactOperation.MODIFIED)
            "browser" -> savePathArtifacts(args)
            else -> emptyList()
        }
    }

    private fun savePathArtifacts(args: Map<String, Any?>): List<RawArtifact> =
        firstStringArg(args, listOf("savePath", "save_path"))
            ?.let { listOf(RawArtifact(it, ArtifactOperation.CREATED)) }
            ?: emptyList()

    private fun pathArtifacts(args: Map<String, Any?>, op: ArtifactOperation): List<RawArtifact> =
        firstStringArg(args, listOf("file_path", "filePath", "path", "target_file", "target_file_path"))
            ?.let { listOf(RawArtifact(it, op)) }
            ?: emptyList()

    /**
     * Keys are tried in order; non-string or blank values are skipped and the first trimmed
     * non-empty string wins, e.g. a blank file_path falls through to filePath.
     */
    private fun firstStringArg(args: Map<String, Any?>, keys: List<String>): String? {
        for (key in keys) {
            val v = (args[key] as? String)?.trim()
            if (!v.isNullOrEmpty()) return v
        }
        return null
    }
}

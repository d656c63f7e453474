/*
 * Lists where an artifact reference was found in a tool call, each matched to its raw dotted
 * string.
 */
package com.galnetra.work.aichat.components.artifacts

enum class ArtifactSource(val raw: String) {
    TOOL_CALL_ARGUMENTS("tool.call.arguments"),
    TOOL_RESULT_EXT("tool.result.ext"),
    TOOL_RESULT_CONTENT("tool.result.content"),
}

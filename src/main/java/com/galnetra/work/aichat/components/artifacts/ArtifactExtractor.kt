/*
 * Turns chat messages into ArtifactRef lists for the files their tool calls touched. Assistant
 * messages are read through their tool-call arguments via ToolCallArtifactParser. Tool messages
 * are read through an "artifacts" array in ext and, for apply_patch, through status lines in the
 * content. Each candidate path must pass ArtifactFileRules.isEligible and ArtifactPaths.classify,
 * in buildArtifact or extractFromToolArguments, before a ref is made; extract walks a whole
 * conversation and keeps one ref per resolved path.
 */
package com.galnetra.work.aichat.components.artifacts

import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import unnamed.ArtifactFileRules
import unnamed.ArtifactRef
import unnamed.ToolCallResolver

object ArtifactExtractor {
    // "<status> <path>" lines in apply_patch output, status being A, M or D
    private val STATUS_LINE_PATTERN = Regex("^([AMD])\\s+(.+?)\\s*$")

    /**
     * Only tool messages with a call id, and without is_error set to true, yield refs. Refs from
     * ext are added before apply_patch lines, so through the shared seen set a path named by both
     * keeps its ext ref, which is the one carrying any cdnUrl.
     */
    fun extractFromToolResult(m: ChatMessage): List<ArtifactRef> {
        if (m.role != Role.TOOL || m.toolCallId.isNullOrEmpty()) return emptyList()
        if (m.metadata?.get("is_error") == true) return emptyList()
        // The name is resolved from the recorded tool name, ext and call arguments, and every
        // later check uses this resolved name rather than m.toolName.
        val toolName = ToolCallResolver
            .resolveName(m.toolName.orEmpty(), m.ext, ToolCallResolver.argumentsOf(m))
            .name
        val toolNameLower = toolName.lowercase()
        val sourceMessageId = m.messageId ?: m.id
        val extractedAt = m.ts
        val out = mutableListOf<ArtifactRef>()
        val seen = mutableSetOf<String>()

        if (ArtifactFileRules.isBuiltinTool(toolName)) {
            val arts = m.ext?.get("artifacts")
            if (arts is JSONArray) {
                for (item in arts) {
                    val obj = item as? JSONObject ?: continue
                    // Items that are not objects, or that have no non-blank path under any of
                    // these keys, are skipped.
                    val raw = obj.firstNonBlankString(listOf("path", "absolutePath", "filePath", "file_path")) ?: continue
                    val op = ArtifactOperation.fromRaw(obj.getString("operation"))
                    val cdnUrl = obj.firstNonBlankString(listOf("cdnUrl", "cdn_url"))
                    out.addArtifactIfNew(seen, buildArtifact(toolName, m.toolCallId, sourceMessageId, extractedAt, raw, ArtifactSource.TOOL_RESULT_EXT, op, cdnUrl = cdnUrl))
                }
            }
        }

        // Compared ignoring case, whereas isBuiltinTool receives the name as resolved.
        if (toolNameLower == "apply_patch" && m.content.isNotEmpty()) {
            for ((path, op) in parsePatchStatuses(m.content)) {
                out.addArtifactIfNew(seen, buildArtifact(toolName, m.toolCallId, sourceMessageId, extractedAt, path, ArtifactSource.TOOL_RESULT_CONTENT, op))
            }
        }

        return out
    }

    // Adds the ref unless its path (or absolute path) was already seen
    private fun MutableList<ArtifactRef>.addArtifactIfNew(seen: MutableSet<String>, ref: ArtifactRef?) {
        if (ref == null) return
        // The relative path is the key when present, so one file given once relative and once
        // absolute counts as two entries here.
        val key = ref.path ?: ref.absolutePath ?: ""
        if (key.isEmpty() || !seen.add(key)) return
        add(ref)
    }

    private fun parsePatchStatuses(content: String): List<Pair<String, ArtifactOperation>> {
        val result = mutableListOf<Pair<String, ArtifactOperation>>()
        val opMap = mapOf("A" to ArtifactOperation.CREATED, "M" to ArtifactOperation.MODIFIED, "D" to ArtifactOperation.DELETED)
        for (line in content.lines()) {
            // Example: "M  src/a.kt  " gives status M and path "src/a.kt", because the lazy group
            // stops before the trailing spaces; lines that do not match are skipped.
            val match = STATUS_LINE_PATTERN.find(line) ?: continue
            val path = match.groupValues[2]
            val op = opMap[match.groupValues[1]] ?: ArtifactOperation.UNKNOWN
            result.add(path to op)
        }
        return result
    }

    /**
     * Used only when buildArtifact gets no operation; case is ignored, so "Edit" also gives
     * MODIFIED.
     */
    private fun operationForTool(toolName: String?): ArtifactOperation {
        return when (toolName?.lowercase()) {
            "write", "apply_patch" -> ArtifactOperation.CREATED
            "edit", "multi_edit" -> ArtifactOperation.MODIFIED
            else -> ArtifactOperation.UNKNOWN
        }
    }

    /**
     * Values are trimmed before the blank test and returned trimmed, e.g. " a.txt " gives "a.txt".
     */
    private fun JSONObject.firstNonBlankString(keys: List<String>): String? {
        for (key in keys) {
            val value = getString(key)?.trim()
            if (!value.isNullOrEmpty()) return value
        }
        return null
    }

    /**
     * Returns the refs of every call in call order, without removing duplicates; all share the
     * message's id and timestamp.
     */
    fun extractFromToolCalls(m: ChatMessage): List<ArtifactRef> {
        if (m.role != Role.ASSISTANT) return emptyList()
        val calls = m.toolCalls ?: return emptyList()
        if (calls.isEmpty()) return emptyList()
        val mid = m.messageId ?: m.id
        val out = mutableListOf<ArtifactRef>()

        for (c in calls) {
            out += extractFromToolArguments(
                callId = c.id,
                toolName = c.name,
                arguments = c.arguments,
                sourceMessageId = mid,
                extractedAt = m.ts,
            )
        }
        return out
    }

    /**
     * The files a conversation produced: paths named in its assistant tool calls and in its tool
     * results, in message order. As in ArtifactCollector, a path met again keeps its latest ref at
     * the place of its first mention.
     */
    fun extract(messages: List<ChatMessage>): List<ArtifactRef> {
        // Overwriting a key in a LinkedHashMap keeps its first insertion position, which produces
        // the ordering described above.
        val byPath = LinkedHashMap<String, ArtifactRef>()
        // Within one message, call-argument refs are stored before result refs, so a result ref
        // for the same path replaces the argument ref.
        for (m in messages) {
            (extractFromToolCalls(m) + extractFromToolResult(m)).forEach { byPath[it.resolvedPath] = it }
        }
        return byPath.values.toList()
    }

    fun extractFromToolArguments(
        callId: String?,
        toolName: String?,
        arguments: Map<String, Any?>,
        sourceMessageId: String,
        extractedAt: Long,
    ): List<ArtifactRef> {
        if (toolName.isNullOrEmpty()) return emptyList()
        val resolved = ToolCallResolver.resolve(toolName, arguments)
        // Computed once per call, since every artifact here shares the TOOL_CALL_ARGUMENTS source.
        val editLike = ArtifactFileRules.isPresentFilesResult(resolved.name, ArtifactSource.TOOL_CALL_ARGUMENTS.raw)
        val out = mutableListOf<ArtifactRef>()
        for (artifact in ToolCallArtifactParser.rawArtifactsForTool(resolved.name, resolved.arguments)) {
            if (ArtifactFileRules.isEligible(artifact.rawPath, editLike)) {
                // Paths that classify rejects, such as ones with a ".." segment, are dropped
                // silently.
                val p = ArtifactPaths.classify(artifact.rawPath) ?: continue
                out += ArtifactRef(
                    path = p.path,
                    absolutePath = p.absolutePath,
                    operation = artifact.operation,
                    toolName = resolved.name,
                    callId = callId,
                    source = ArtifactSource.TOOL_CALL_ARGUMENTS,
                    sourceMessageId = sourceMessageId,
                    extractedAt = extractedAt,
                )
            }
        }
        return out
    }

    /**
     * Returns null when the path is not eligible for this tool and source, or cannot be
     * classified; addArtifactIfNew ignores null. With no operation given, one is derived from the
     * tool name.
     */
    internal fun buildArtifact(
        toolName: String,
        callId: String?,
        sourceMessageId: String,
        extractedAt: Long,
        rawPath: String,
        source: ArtifactSource,
        operation: ArtifactOperation?,
        cdnUrl: String? = null,
    ): ArtifactRef? {
        val editLike = ArtifactFileRules.isPresentFilesResult(toolName, source.raw)
        if (!ArtifactFileRules.isEligible(rawPath, editLike)) return null
        val p = ArtifactPaths.classify(rawPath) ?: return null
        return ArtifactRef(
            path = p.path,
            absolutePath = p.absolutePath,
            cdnUrl = cdnUrl,
            operation = operation ?: operationForTool(toolName),
            toolName = toolName,
            callId = callId,
            source = source,
            sourceMessageId = sourceMessageId,
            extractedAt = extractedAt,
        )
    }
}

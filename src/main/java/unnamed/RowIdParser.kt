/*
 * Derives message and iteration ids for chat rows from metadata and from row ids made of a message
 * id, an iteration id and a role joined by slashes. Blank strings count as absent throughout, and
 * row ids that do not fit that shape yield null rather than errors.
 */
package unnamed

import com.galnetra.work.sdk.aichat.model.ChatMessage

object RowIdParser {

    private val VALID_ROLES = setOf("asst", "user", "tool")

    /**
     * The camelCase key wins over the snake_case key when both are non-blank.
     */
    fun resolveIterationId(metadata: Map<String, Any?>?): String? =
        nonBlankOrNull(metadata?.get("iterationId") as? String)
            ?: nonBlankOrNull(metadata?.get("iteration_id") as? String)

    fun hasMultipleIterations(msg: ChatMessage): Boolean =
        getIterationIdSet(msg).size > 1

    fun synthesizeIdentity(
        rowId: String,
        messageId: String?,
    ): SynthesizedIdentity {
        val parsed = parseRowId(rowId)
        // An explicit non-blank messageId wins; the row id is only the fallback.
        val resolvedMessageId = nonBlankOrNull(messageId)
            ?: parsed?.messageId
        return SynthesizedIdentity(
            uniqueId = rowId,
            messageId = resolvedMessageId,
            iterationId = parsed?.iterationId,
        )
    }

    fun getIterationIdSet(msg: ChatMessage): Set<String> {
        val uuids = mutableSetOf<String>()
        nonBlankOrNull(msg.iterationId)?.let { uuids.add(it) }
        nonBlankOrNull(msg.metadata?.get("iterationId") as? String)?.let { uuids.add(it) }
        nonBlankOrNull(msg.metadata?.get("iteration_id") as? String)?.let { uuids.add(it) }
        extractIterationIdFromRowId(msg.rowId)?.let { uuids.add(it) }
        return uuids
    }

    fun extractMessageIdFromRowId(rowId: String?): String? =
        parseRowId(rowId)?.messageId

    fun extractIterationIdFromRowId(rowId: String?): String? =
        parseRowId(rowId)?.iterationId

    data class ParsedRowId(
        val messageId: String,
        val iterationId: String,
        val roleSuffix: String,
    )

    data class SynthesizedIdentity(
        val uniqueId: String,
        val messageId: String?,
        val iterationId: String?,
    )

    /**
     * The last part is the role, the one before it the iteration id,
     * and everything before those two forms the message id.
     */
    fun parseRowId(rowId: String?): ParsedRowId? {
        val safeRowId = nonBlankOrNull(rowId) ?: return null
        val ids = safeRowId.split('/')
        if (ids.size < 3) return null

        val roleSuffix = ids.last().takeIf { it in VALID_ROLES } ?: return null
        val iterationId = nonBlankOrNull(ids[ids.lastIndex - 1]) ?: return null
        /**
         * Example: "m/1/it9/user" gives role "user", iteration "it9" and message id "m/1";
         * "m/it9/bot" gives null because "bot" is not a listed role.
         */
        val messageId = nonBlankOrNull(ids.dropLast(2).joinToString("/"))
            ?: return null

        return ParsedRowId(messageId = messageId, iterationId = iterationId, roleSuffix = roleSuffix)
    }

    private fun nonBlankOrNull(value: String?): String? = value?.takeIf { !it.isBlank() }
}

package unnamed

import com.alibaba.fastjson.JSONObject
import com.galnetra.work.aichat.model.ToolBlockStep
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Status

/**
 * Gives the name and arguments a tool call is rendered and filed under. A call or result that
 * carries no name of its own takes the one its ext names.
 */
object ToolCallResolver {

    data class Resolved(val name: String, val arguments: Map<String, Any?>)

    fun resolve(name: String, arguments: Map<String, Any?>): Resolved =
        Resolved(name.trim(), arguments)

    fun of(step: ToolBlockStep.Tool): Resolved {
        val result = step.result
        return if (step.call.name.isBlank() && result != null) {
            resolveName(result.toolName.orEmpty(), result.ext, step.call.arguments)
        } else {
            resolve(step.call.name, step.call.arguments)
        }
    }

    fun resolveName(rawName: String, ext: JSONObject?, arguments: Map<String, Any?>): Resolved {
        val name = rawName.ifBlank {
            ext?.getString("toolName")?.takeIf { it.isNotBlank() }
                ?: ext?.getString("tool_name").orEmpty()
        }
        return resolve(name, arguments)
    }

    /** The arguments a tool result message carries in its ext or metadata; empty when none. */
    fun argumentsOf(message: ChatMessage): Map<String, Any?> {
        val raw = message.ext?.get("arguments") ?: message.metadata?.get("arguments")
        @Suppress("UNCHECKED_CAST")
        return when (raw) {
            is Map<*, *> -> raw as Map<String, Any?>
            is String -> runCatching { JSONObject.parseObject(raw) as Map<String, Any?> }.getOrNull().orEmpty()
            else -> emptyMap()
        }
    }

    /** A failed result, or one flagged is_error, is an error result; no result is not. */
    fun isErrorResult(result: ChatMessage?): Boolean {
        if (result == null) return false
        return result.status == Status.FAILED || result.metadata?.get("is_error") == true
    }
}

package unnamed

import com.alibaba.fastjson.JSONObject
import com.galnetra.work.sdk.aichat.model.ToolProgressEntry

/** Merges the workflow-run extension and tool progress of two copies of a row. */
object WorkflowRunMerger {
    private const val KEY_WORKFLOW_RUN = "workflowRun"

    /** Incoming keys win; the two "workflowRun" objects merge key by key. */
    fun mergeWorkflowRun(existing: JSONObject?, incoming: JSONObject?): JSONObject? {
        if (existing == null) return incoming
        if (incoming == null) return existing
        val merged = JSONObject()
        merged.putAll(existing)
        merged.putAll(incoming)
        val oldRun = existing.getJSONObject(KEY_WORKFLOW_RUN)
        val newRun = incoming.getJSONObject(KEY_WORKFLOW_RUN)
        if (oldRun != null && newRun != null) {
            merged[KEY_WORKFLOW_RUN] = JSONObject().apply { putAll(oldRun); putAll(newRun) }
        }
        return merged
    }

    /** Progress of both copies per tool call: stored entries first, then the new ones. */
    fun mergeToolProgress(
        existing: Map<String, List<ToolProgressEntry>>?,
        incoming: Map<String, List<ToolProgressEntry>>?,
    ): Map<String, List<ToolProgressEntry>>? {
        if (existing.isNullOrEmpty()) return incoming ?: existing
        if (incoming.isNullOrEmpty()) return existing
        val merged = LinkedHashMap(existing)
        incoming.forEach { (key, entries) ->
            merged[key] = ((merged[key] ?: emptyList()) + entries).distinct()
        }
        return merged
    }
}

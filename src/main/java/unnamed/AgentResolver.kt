/*
 * Turns a stored agent binding into one of the given agents. Plain text becomes a single candidate
 * matched against id, name or agent type. A JSON object yields candidates from itself, then from
 * its agentTemplates and agents arrays. Candidates are tried in that order and the first agent
 * satisfying one wins, so earlier candidates take priority and the agents list order breaks ties.
 */
package unnamed

import com.galnetra.work.runtime.vo.AgentVO
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

// 从文本型 Agent 绑定（纯文本或 JSON 候选字段）解析出对应的 AgentVO。
object AgentResolver {
    fun resolveAgent(bizValue: String?, agents: List<AgentVO>): AgentVO? {
        val normalized = bizValue?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val candidates: List<Candidate> = if (normalized.startsWith('{') || normalized.startsWith('[')) {
            // Only a JSON object is accepted; text starting with '[' parses to an array, fails the
            // cast and returns null, as does malformed JSON.
            val json = runCatching { JSON.parse(normalized) }.getOrNull() as? JSONObject ?: return null
            buildList<Candidate> {
                parseCandidate(json)?.let { add(it) }
                for (key in listOf("agentTemplates", "agents")) {
                    val array = json[key] as? JSONArray ?: continue
                    // An array with any non-object element is skipped whole, which lets the cast
                    // below succeed.
                    if (array.any { it !is JSONObject }) continue
                    for (item in array) {
                        parseCandidate(item as JSONObject)?.let { add(it) }
                    }
                }
            }
        } else {
            listOf(Candidate(raw = normalized))
        }
        for (candidate in candidates) {
            val match = agents.firstOrNull(candidate::matchesAgent)
            if (match != null) return match
        }
        return null
    }

    private fun parseCandidate(value: JSONObject): Candidate? {
        val candidate = Candidate(
            id = getTrimmedString(value, "id"),
            agentId = getTrimmedString(value, "agentId"),
            agentType = getTrimmedString(value, "agentType"),
            name = getTrimmedString(value, "name"),
            originName = getTrimmedString(value, "originName"),
            dirName = getTrimmedString(value, "dirName")
        )
        // An all-null candidate is dropped because it would match every agent.
        return candidate.takeIf { it != Candidate() }
    }

    private fun getTrimmedString(json: JSONObject, key: String): String? =
        (json[key] as? String)?.trim()?.takeIf { it.isNotEmpty() }

    internal data class Candidate(
        val id: String? = null,
        val agentId: String? = null,
        val agentType: String? = null,
        val name: String? = null,
        val originName: String? = null,
        val dirName: String? = null,
        val raw: String? = null
    ) {
        fun matchesAgent(agent: AgentVO): Boolean {
            // Every non-null field must agree; raw alone may match any one of id, name or agent
            // type.
            if (raw != null && raw != agent.id && raw != agent.name && raw != agent.agentType) return false
            if (id != null && id != agent.id) return false
            if (agentId != null && agentId != agent.id) return false
            if (agentType != null && agentType != agent.agentType) return false
            if (name != null && name != agent.name) return false
            if (originName != null && originName != agent.name) return false
            // dirName matches the full default project dir or its last non-empty segment, e.g. dir
            // "work/proj/" has last segment "proj".
            if (dirName != null) {
                val targetAgentDir = agent.defaultProject?.dir ?: return false
                if (targetAgentDir.isEmpty()) return false
                if (targetAgentDir != dirName) {
                    val lastSeg = targetAgentDir.split('/').lastOrNull { it.isNotEmpty() }
                    if (lastSeg != dirName) return false
                }
            }
            return true
        }
    }
}

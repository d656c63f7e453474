package unnamed

import com.galnetra.work.runtime.vo.AgentVO
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.nio.charset.StandardCharsets

/**
 * The cached agent-page payload: a JSON object holding the merged agents, the page state
 * (page index, conversation-options digest), and the target session and language the page was
 * fetched for.
 */
object AgentPayloadCodec {
    private const val KEY_AGENTS = "agents"
    private const val KEY_PAGE_STATE = "pageState"
    private const val KEY_TARGET = "targetSessionId"
    private const val KEY_LANGUAGE = "language"
    private const val KEY_PAGE_INDEX = "pageIndex"
    private const val KEY_DIGEST = "digest"

    fun encode(agents: List<AgentVO>, pageState: JSONObject, target: String?, language: String?): ByteArray {
        val root = JSONObject()
        root[KEY_AGENTS] = JSON.parseArray(JSON.toJSONString(agents))
        root[KEY_PAGE_STATE] = pageState
        target?.let { root[KEY_TARGET] = it }
        language?.let { root[KEY_LANGUAGE] = it }
        return root.toJSONString().toByteArray(StandardCharsets.UTF_8)
    }

    /**
     * A page without its own digest keeps the digest of the previous payload when that payload
     * was fetched for the same target and language.
     */
    fun buildPageState(
        digest: org.json.JSONObject?,
        pageIndex: Int,
        previousPayload: ByteArray?,
        target: String?,
        language: String?,
    ): JSONObject {
        val state = JSONObject()
        state[KEY_PAGE_INDEX] = pageIndex
        val ownDigest = digest?.let { JSON.parseObject(it.toString()) }
        val inherited = previousPayload?.let { previous ->
            if (readSessionId(previous) == target && readLanguage(previous) == language) readDigest(previous) else null
        }
        (ownDigest ?: inherited)?.let { state[KEY_DIGEST] = it }
        return state
    }

    fun readSessionId(payload: ByteArray): String? = parse(payload)?.getString(KEY_TARGET)

    fun readLanguage(payload: ByteArray): String? = parse(payload)?.getString(KEY_LANGUAGE)

    fun readDigest(payload: ByteArray): JSONObject? =
        parse(payload)?.getJSONObject(KEY_PAGE_STATE)?.getJSONObject(KEY_DIGEST)

    /** The agents of a payload; a legacy payload is the bare agent array. */
    fun decodeList(payload: ByteArray): List<AgentVO>? = runCatching {
        val text = String(payload, StandardCharsets.UTF_8).trim()
        val array = if (text.startsWith("[")) text else parse(payload)?.getJSONArray(KEY_AGENTS)?.toJSONString()
        array?.let { JSON.parseArray(it, AgentVO::class.java) }
    }.getOrNull()

    private fun parse(payload: ByteArray): JSONObject? = runCatching {
        val text = String(payload, StandardCharsets.UTF_8).trim()
        if (text.startsWith("{")) JSON.parseObject(text) else null
    }.getOrNull()
}

package unnamed

import com.galnetra.work.runtime.vo.AgentVO
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.nio.charset.StandardCharsets

/** Reads cached agent lists: the payload envelope of [AgentPayloadCodec] or a bare agent array. */
object AgentListCodec {
    fun decodeAgents(payload: ByteArray): List<AgentVO>? = AgentPayloadCodec.decodeList(payload)

    fun decode(payload: ByteArray): List<AgentVO>? = decodeAgents(payload)

    /** The envelope object of a payload, or null for a bare array or unreadable bytes. */
    fun parseEnvelope(payload: ByteArray): JSONObject? = runCatching {
        val text = String(payload, StandardCharsets.UTF_8).trim()
        if (text.startsWith("{")) JSON.parseObject(text) else null
    }.getOrNull()
}

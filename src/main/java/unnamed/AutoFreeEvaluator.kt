package unnamed

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.galnetra.work.runtime.vo.AgentVO
import com.taobao.orange.OrangeConfig

/**
 * Decides whether an agent is currently free to use (the "free" badge). The free offer comes from
 * the agent config group as JSON: {"agentTypes":["..."],"startMs":0,"endMs":0}; an end of 0 means
 * open-ended. A missing or malformed config offers nothing for free.
 */
object AutoFreeEvaluator {
    private const val CONFIG_GROUP = "accio_work_agent_config"
    private const val FREE_CONFIG_KEY = "auto_free_agents"

    class FreeConfig(
        val agentTypes: Set<String>,
        val startMs: Long,
        val endMs: Long,
    )

    fun nowMillis(): Long = System.currentTimeMillis()

    fun freeConfig(): FreeConfig {
        val raw = runCatching {
            OrangeConfig.getInstance().getConfig(CONFIG_GROUP, FREE_CONFIG_KEY, "")
        }.getOrNull()
        val json = runCatching { JSON.parse(raw) as? JSONObject }.getOrNull()
            ?: return FreeConfig(emptySet(), 0L, 0L)
        val types = json.getJSONArray("agentTypes")
            ?.mapNotNull { (it as? String)?.trim()?.takeIf { t -> t.isNotEmpty() } }
            ?.toSet()
            .orEmpty()
        return FreeConfig(types, json.getLongValue("startMs"), json.getLongValue("endMs"))
    }

    fun isFree(agent: AgentVO, config: FreeConfig, now: Long = nowMillis()): Boolean {
        val type = agent.agentType?.trim().orEmpty()
        if (type.isEmpty() || type !in config.agentTypes) return false
        if (now < config.startMs) return false
        return config.endMs <= 0L || now < config.endMs
    }

    fun isFreeAgent(agent: AgentVO, now: Long): Boolean = isFree(agent, freeConfig(), now)
}

package unnamed

import com.galnetra.work.runtime.vo.AgentVO

/** Picks the model a chat with an agent starts on. */
object AgentModels {
    /**
     * The agent's own model when the list has it (matched by model code, then by name), else the
     * model the list marks as default, else [ModelVO.DEFAULT].
     */
    fun defaultModel(agent: AgentVO?, models: List<ModelVO>): ModelVO {
        val code = agent?.model?.modelCode?.takeIf { it.isNotBlank() }
        val name = agent?.model?.modelName?.takeIf { it.isNotBlank() }
        return code?.let { c -> models.firstOrNull { it.id == c } }
            ?: name?.let { n -> models.firstOrNull { it.name == n } }
            ?: models.firstOrNull { it.isDefault }
            ?: ModelVO.DEFAULT
    }
}

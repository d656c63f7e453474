package unnamed

import com.galnetra.work.aichat.model.DisplayItem
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Status
import com.galnetra.work.sdk.aichat.model.Role

public object AgentCatalog {
    @JvmStatic
    public fun resolveForAgent(agent: AgentVO?, catalog: List<CatalogItem>): CatalogItem {
        // A missing agent or model yields the built-in fallback item without searching the
        // catalog.
        val model = agent?.model ?: return CatalogItem.fallbackItem()
        val modelId = firstNonBlank(model.modelCode, model.modelName, model.name)
            ?: return CatalogItem.fallbackItem()
        // An agent naming the fallback model, in any letter case, gets the catalog's unlocked
        // entry for it.
        if (modelId.equals(CatalogItem.fallbackItem().readId(), ignoreCase = true)) {
            return findFallbackCatalogItem(catalog)
        }
        // Exact, case-sensitive match here, unlike the fallback comparison.
        val matchedById = catalog.firstOrNull { it.readId() == modelId }
        if (matchedById != null) {
            return if (matchedById.isLocked()) {
                findFallbackCatalogItem(catalog)
            } else {
                matchedById
            }
        }
        // An id absent from the catalog still resolves, named by display name or else the id.
        return CatalogItem(
            id = modelId,
            name = firstNonBlank(
                model.modelDisplayName,
                model.displayName,
            ) ?: modelId,
        )
    }

    /**
     * Order: unlocked fallback id, unlocked default, any unlocked item, then the built-in item; an
     * empty catalog gives the last.
     */
    public fun findFallbackCatalogItem(catalog: List<CatalogItem>): CatalogItem {
        val fallbackModelId = CatalogItem.fallbackItem().readId()
        return catalog.firstOrNull {
            it.readId().equals(fallbackModelId, ignoreCase = true) && !it.isLocked()
        } ?: catalog.firstOrNull { it.getIsDefault() && !it.isLocked() }
        ?: catalog.firstOrNull { !it.isLocked() }
        ?: CatalogItem.fallbackItem()
    }

    /**
     * A restored agent list made fit to merge with the live one: entries without an id cannot be
     * matched or opened, so they are dropped; order is kept.
     */
    public fun normalize(agents: List<AgentVO>): List<AgentVO> = agents.filter { it.id.isNotBlank() }

    public fun firstNonBlank(vararg values: String?): String? =
        values.firstOrNull { !it.isNullOrBlank() }
            ?.trim()

    /**
     * A round's latest assistant message and whether the round still streams. A stopped round
     * counts as finished even if its message never closed.
     */
    data class Entry(
        val message: ChatMessage,
        val requestId: String?,
        val isStreaming: Boolean,
        val isStopped: Boolean = false,
    ) {
        val isFinished: Boolean get() = !isStreaming

        /** Why the round ended, with the reasons the chat screen reports: stopped by the user, failed, or completed. */
        val endReason: String
            get() = when {
                isStopped -> "user_stopped"
                message.status == Status.FAILED -> "error"
                else -> "completed"
            }

        companion object {
            /** Null when the round has no assistant message yet. */
            fun create(displayItems: List<DisplayItem>, isStopped: Boolean): Entry? {
                var streaming = false
                var message: ChatMessage? = null
                for (item in displayItems) {
                    when (item) {
                        is DisplayItem.AIContent -> {
                            streaming = streaming || item.streaming
                            if (item.msg.role == Role.ASSISTANT) message = item.msg
                        }
                        is DisplayItem.ToolGroup -> {
                            streaming = streaming || item.pending || !item.finished
                            if (item.leader.role == Role.ASSISTANT) message = item.leader
                        }
                        is DisplayItem.UserMessage -> Unit
                    }
                }
                val latest = message ?: return null
                return Entry(
                    message = latest,
                    requestId = latest.requestId,
                    isStreaming = !isStopped && (streaming || latest.streaming),
                    isStopped = isStopped,
                )
            }
        }
    }
}

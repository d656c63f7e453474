package unnamed

import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingScenario

/**
 * 采购寻源多渠道选择器选中状态的共享 key。
 */
data class SourcingSelectionKey(
    val conversationId: String,
    val slotId: String,
    val scenario: SourcingScenario
)

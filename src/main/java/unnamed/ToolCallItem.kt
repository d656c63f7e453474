package unnamed

import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.aichat.model.ItemContext

/**
 * Tool execution card, holding the tool's inner output items.
 */
class ToolCallItem(
    /** 工具调用 ID */
    val callId: String,
    val name: String,
    /** 最终状态 */
    val completion: String?,
    /** 默认是否展开 */
    val defaultExpanded: Boolean,
    /** Tool 的内部内容 */
    val output: List<ChatItem2>
) : ChatItem() {

    /**
     * 重写 itemContext: 设置时自动传播到所有内部 ChatItem 子项。
     */
    override var itemContext: ItemContext = ItemContext()
        set(value) {
            // The field is stored before propagating, so children and parent hold the same
            // context.
            field = value
            // 传播给所有内部子项
            for (sub in output.filterIsInstance<ChatItem>()) {
                sub.itemContext = value
            }
        }
}

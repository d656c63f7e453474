package unnamed

/**
 * 历史消息渲染完成事件数据
 */
data class HistoryRenderCompleteData(
    val conversationId: String,
    val messageCount: Int,          // 实际渲染的消息数量
    val messageId: String,          // 当前渲染的消息ID
    val requestId: String?,         // 请求ID，可能缺失
    val requestIdMissing: Boolean,  // 标记是否缺失 requestId
    val endReason: String           // 结束原因
)

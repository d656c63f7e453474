/*
 * Represents a widget reply card whose equality rests on its code, title and streaming flag.
 */
package unnamed

import com.galnetra.work.aichat.model.ChatItem

/**
 * Widget 类型的聊天卡片
 * code: 组件代码
 * isStreaming: 代码是否仍在流式接收中
 */
class WidgetChatItem(
    val code: String,
    val title: String? = null,
    val widgetId: String = code.hashCode().toString(),
    val isStreaming: Boolean = false
) : ChatItem() {
    /**
     * Fixed card type and source shared by every widget item.
     */
    override val cardType: String = "widget"
    override val cardSource: String = "reply"
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WidgetChatItem) return false
        // 只比较 code、isStreaming 和 title，widgetId 不参与比较
        return code == other.code &&
                isStreaming == other.isStreaming &&
                title == other.title
    }

    /**
     * Hashes the same three fields as equals, so equal items hash alike even when their widgetId
     * values differ.
     */
    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + isStreaming.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        return result
    }
}

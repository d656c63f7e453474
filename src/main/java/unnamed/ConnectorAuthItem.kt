/*
 * Holds the state of a chat card that asks the user to authorize or reauthorize a connector.
 */
package unnamed

import com.galnetra.work.aichat.model.ChatItem

/**
 * ConnectorAuth 显式卡片状态。
 */
data class ConnectorAuthItem(
    val connectorId: String,
    val connectorDisplayName: String,
    val title: String,
    val message: String,
    val reauthorize: Boolean,
    val isAlibaba: Boolean = false,
    val requestId: String = "",
    val dismissKey: String = "",
    val targetAccountId: String? = null,
) : ChatItem() {
    override val cardType: String = "connector_auth"
    override val cardSource: String = "cot"
    /**
     * The id is compared case-insensitively, so "ALI1688" also counts.
     */
    val isAli1688Connector: Boolean get() = connectorId.equals("ali1688", ignoreCase = true)
}

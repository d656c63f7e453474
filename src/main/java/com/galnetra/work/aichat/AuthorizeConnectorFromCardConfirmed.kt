/*
 * Completes a connector authorization confirmed from a card. Once isCurrent confirms the
 * conversation, link type, context and item still match, it refreshes 1688 authorizations for 1688
 * connectors and replies to the item's request with a success text. It then adds the item's
 * dismiss key and refreshes the conversation. If the reply is not accepted, a retry toast is shown
 * and the function returns before the dismiss key is added.
 */
package com.galnetra.work.aichat

import com.galnetra.android.app.R
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.AccioWorkServices
import com.galnetra.work.session.AccioWorkSessionGateway
import unnamed.AccioDPLToast
import unnamed.ConnectorAuthItem
import unnamed.KeyRegistry
import unnamed.MessageStore
import unnamed.WorkStringUtils

internal suspend fun authorizeConnectorFromCardConfirmed(
    linkType: RcLinkType,
    item: ConnectorAuthItem,
    provider: String,
    activity: AIChatActivity,
    cid: String,
    context: String,
    sessionGateway: AccioWorkSessionGateway
) {
    if (!activity.isCurrent(
            conversationId = cid,
            linkType = linkType,
            contextKey = context,
            sessionGateway = sessionGateway,
            item = item
        )
    ) {
        // A mismatch returns with no refresh, reply or dismissal.
        return
    }
    val manager = AccioWorkServices.linkCoordinator.getRemoteManager(linkType)
    if (item.isAli1688Connector) {
        AccioWorkServices.linkCoordinator.refreshConnectedAuthorizations(provider)
    }
    val successText = when {
        item.isAli1688Connector -> "1688 authorization completed"
        else -> activity.getString(R.string.work_alibaba_auth_success)
    }
    val requestId = item.requestId
    // A blank request id skips the reply but still dismisses and refreshes.
    if (!WorkStringUtils.isBlank(requestId)) {
        val submitted = manager.sendRequestText(requestId = requestId, text = successText, cancelled = false)
        if (!submitted) {
            AccioDPLToast.showText(
                activity,
                activity.getString(R.string.work_send_failed_retry)
            )
            return
        }
    }
    KeyRegistry.addKey(item.dismissKey)
    MessageStore.refreshConversation(cid)
}

/*
 * Packs the send arguments into one SendChatInput for sessionGateway.sendChat and returns its
 * success flag unchanged.
 */
package com.galnetra.work.aichat

import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.auth.ConnectorSelection
import unnamed.ModelVO
import unnamed.SendChatInput

internal suspend fun AIChatViewModel.sendChatViaGateway(
    selectedModel: ModelVO,
    agentIdForSend: String,
    content: String,
    cid: String,
    attachments: List<Attachment>,
    skills: List<String>,
    migratedPluginIds: List<String>,
    clientId: String,
    workspacePath: String?,
    selectedConnectorSelection: ConnectorSelection?,
): Boolean {
    // The model travels as its id plus nameKey and name taken from selectedModel. linkType comes
    // from the view model rather than a parameter, and workspacePath goes in as path, possibly
    // null.
    val sent =
        sessionGateway.sendChat(
            SendChatInput(
                linkType = linkType,
                agentId = agentIdForSend,
                content = content,
                conversationId = cid,
                attachments = attachments,
                skills = skills,
                model = selectedModel.id,
                referencedPluginIds = migratedPluginIds,
                clientId = clientId,
                path = workspacePath,
                selectModelNameKey = selectedModel.nameKey,
                selectModelName = selectedModel.name,
                connectorSelection = selectedConnectorSelection,
            ),
        )
    return sent
}

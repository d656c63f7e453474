/*
 * Forwards its arguments in the same order to sendChatWithDeferredFields and returns its result;
 * unlike sendChatViaGateway, it takes a temporary conversation id and no agent id or workspace
 * path.
 */
package com.galnetra.work.aichat

import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.auth.ConnectorSelection
import unnamed.ModelVO

internal suspend fun AIChatViewModel.sendDirectly(
    tempCid: String,
    clientId: String,
    content: String,
    attachments: List<Attachment>,
    skills: List<String>,
    pluginIdsForSend: List<String>,
    selectedModel: ModelVO,
    selectedConnectorSelection: ConnectorSelection?,
): Boolean =
    sendChatWithDeferredFields(
        tempCid, clientId, content, attachments, skills, pluginIdsForSend,
        selectedModel, selectedConnectorSelection,
    )

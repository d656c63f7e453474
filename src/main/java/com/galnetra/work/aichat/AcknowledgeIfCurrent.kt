/*
 * Passes completed-field acknowledgements on to the view model, ignoring any sent for a link type
 * other than the current one.
 */
package com.galnetra.work.aichat

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import unnamed.WsFrameDispatcher

internal suspend fun AIChatViewModel.acknowledgeIfCurrent(
        linkType: RcLinkType,
        ack: WsFrameDispatcher.CompletedFields,
        queryScope: String?,
    ) {
        if (getLinkType() == linkType) {
            onFieldsCompleted(ack, queryScope)
        }
    }

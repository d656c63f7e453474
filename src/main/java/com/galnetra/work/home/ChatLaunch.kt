/*
 * Describes a request to start a chat. The OpenChat case carries the question, link type, optional
 * agent, device name, model choice and attachments, plus optional plugin, connector, onboarding
 * and attribution fields that default to null, empty or false.
 */
package com.galnetra.work.home

import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.auth.ConnectorSelection
import unnamed.CatalogItem
import java.util.UUID

/**
 * Being sealed, its subclasses are fixed at compile time, so a when over a ChatLaunch can be
 * exhaustive without an else branch.
 */
sealed class ChatLaunch {
    /**
     * Data-class equality covers every field, including the randomly defaulted chatLaunchId, so
     * two launches built from identical arguments without an explicit id compare unequal.
     */
    data class OpenChat(
        val question: String,
        val linkType: RcLinkType,
        val agentId: String?,
        val agent: AgentVO?,
        val homeReferencedPluginIds: List<String>? = null,
        val explicitPluginBindingId: String? = null,
        val deviceName: String,
        val model: CatalogItem,
        val attachments: List<Attachment> = emptyList(),
        // A fresh random id is generated for each launch unless one is passed in.
        val chatLaunchId: String = UUID.randomUUID().toString(),
        val conversationOptionId: String? = null,
        val onboardingReferenceId: String? = null,
        val connectorSelection: ConnectorSelection? = null,
        val connectorDraftHandoff: String? = null,
        val animateAttributedEntry: Boolean = false,
        val attributedAgentType: String? = null,
        val attributedAccountId: String? = null,
        val attributedSpaceKey: String? = null,
        val attributedInstallId: String? = null,
        val attributedSpaceEpoch: Long? = null,
    ) : ChatLaunch()
}

package com.galnetra.work.aichat

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.auth.ConnectorAuthCoordinator
import com.galnetra.work.session.AccioWorkServices

/** Runs a connector card's OAuth authorization for the chat screen. */
internal object AIChatActivityOAuthCoordinator {
    /**
     * Opens the provider's authorization; a successful one refreshes the link's connected
     * authorizations for that provider before [onResult] runs.
     */
    fun launchAuthorize(
        activity: AIChatActivity,
        linkType: RcLinkType,
        provider: String,
        onResult: (ConnectorAuthCoordinator.AuthorizationResult) -> Unit,
    ) {
        ConnectorAuthCoordinator.authorize(activity, provider) { result ->
            if (result is ConnectorAuthCoordinator.AuthorizationResult.Success) {
                AccioWorkServices.linkCoordinator.refreshConnectedAuthorizations(provider)
            }
            onResult(result)
        }
    }
}

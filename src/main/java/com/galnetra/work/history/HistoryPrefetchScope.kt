/*
 * Captures the current identity of a remote link (agent namespace, space epoch, target device,
 * connection epoch and remote space key) as a value that history prefetching can be tied to.
 * capture gives null unless the link is connected and both a namespace and a non-blank device
 * exist. isDefaultScope captures again and compares, so a change in any field marks an older scope
 * as stale.
 */
package com.galnetra.work.history

import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.session.AccioWorkServices

data class HistoryPrefetchScope(
    val link: RcLinkType,
    val namespace: String,
    val activation: Long,
    val device: String,
    val connectionEpoch: Long,
    val remoteSpace: String?,
) {
    /**
     * Data-class equality compares all six fields, and a null capture never equals this instance.
     */
    val isDefaultScope: Boolean
        get() = this == capture(link)

    companion object {
        fun capture(link: RcLinkType): HistoryPrefetchScope? {
            val manager = AccioWorkServices.linkCoordinator.getRemoteManager(link)
            // Both the socket state and the runtime's link flag must report connected, or no scope
            // is built.
            if (manager.getConnectionState().value !is WsConnectionState.Connected ||
                !AccioWorkRuntime.isLinkConnected(link)
            ) {
                return null
            }
            val namespace = buildAgentKey(link) ?: return null
            val activation = AccioWorkServices.featureScopeResolver.currentSpaceEpoch()
            val device =
                manager.getTargetDeviceId()?.takeUnless { it.isBlank() } ?: return null
            return HistoryPrefetchScope(
                link = link,
                namespace = namespace,
                activation = activation,
                device = device,
                connectionEpoch = manager.getConnectionEpoch(),
                remoteSpace = manager.getSpaceSnapshot()?.storageKey,
            )
        }

        fun buildAgentKey(link: RcLinkType): String? {
            return AccioWorkServices.featureScopeResolver
                .resolveFeatureScope(link, FeatureKind.AGENT)
                ?.let { key ->
                    "v1:" + key.accountKey + ":" + key.linkType + ":" + key.environmentKey
                }
        }
    }
}

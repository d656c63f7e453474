/*
 * Asks the session gateway to refresh the agent catalog for one link type, and catches any failure
 * so it never propagates into the caller's scope.
 */
package com.galnetra.work.sidebar

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.AccioWorkServices
import java.util.Objects
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.PerformRefreshAction(type: RcLinkType) {
                val result = runCatching {
                    AccioWorkServices.sessionGateway.refreshAgentCatalog(type)
                }
                if (result.exceptionOrNull() != null) {
                    Objects.toString(type)
                }
            }

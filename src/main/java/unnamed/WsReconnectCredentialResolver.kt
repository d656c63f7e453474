package unnamed

import com.galnetra.work.sdk.aichat.remote.websocket.WsReconnectCredentialDecision

/**
 * Pure resolver for push reconnect credential acquisition.
 *
 * **Precedence**:
 * 1. `CONNECT_FRESH_CREDENTIALS` -- a provider exists and it succeeded
 * 2. `CONNECT_CACHED_CREDENTIALS` -- no provider, but cached credentials exist
 * 3. `RETRY_WITHOUT_CONNECTING` -- otherwise
 */
object WsReconnectCredentialResolver {

    fun resolveCredentialDecision(
        hasProvider: Boolean,
        providerSucceeded: Boolean,
        hasCachedCredentials: Boolean,
    ): WsReconnectCredentialDecision {
        // With a provider, cached credentials are never used; a failed provider means retry
        // without connecting even if a cache exists.
        if (hasProvider) {
            if (providerSucceeded) {
                return WsReconnectCredentialDecision.CONNECT_FRESH_CREDENTIALS
            }
            return WsReconnectCredentialDecision.RETRY_WITHOUT_CONNECTING
        }

        return if (hasCachedCredentials) {
            WsReconnectCredentialDecision.CONNECT_CACHED_CREDENTIALS
        } else {
            WsReconnectCredentialDecision.RETRY_WITHOUT_CONNECTING
        }
    }
}

/*
 * Runs login, when needed, and then connector authorization, allowing one run at a time.
 * `authorize` stores `onDone` as the pending callback under a lock. `complete` takes and clears
 * that callback under the same lock and invokes it outside the lock, so each stored callback runs
 * at most once.
 */
package com.galnetra.android.product.detail.chat

internal class ProductChatAuthorizationFlow {
    private var pendingCallback: ((Boolean) -> Unit)? = null

    fun authorize(
        isLoggedIn: Boolean,
        requestLogin: (((Boolean) -> Unit) -> Unit),
        requestConnectorAuthorization: (((Boolean) -> Unit) -> Unit),
        onDone: (Boolean) -> Unit,
    ) {
        val shouldStart = synchronized(this) {
            if (pendingCallback != null) {
                false
            } else {
                pendingCallback = onDone
                true
            }
        }
        // A caller turned away here is answered directly, without disturbing the run already
        // pending.
        if (!shouldStart) {
            onDone(false)
            return
        }

        val continueFlow = {
            requestConnectorAuthorization { authorized ->
                complete(authorized)
            }
        }

        if (isLoggedIn) {
            continueFlow()
        } else {
            // Connector authorization starts only after a successful login; a failed login ends
            // the run with false.
            requestLogin { loggedIn ->
                if (loggedIn) {
                    continueFlow()
                } else {
                    complete(false)
                }
            }
        }
    }

    private fun complete(authorized: Boolean) {
        val callback = synchronized(this) {
            val current = pendingCallback
            pendingCallback = null
            current
        }
        // The callback is null once the run has completed, so late or repeated results are
        // dropped.
        callback?.invoke(authorized)
    }
}

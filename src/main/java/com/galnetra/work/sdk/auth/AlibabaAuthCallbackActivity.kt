/*
 * Handles the redirect that ends an Alibaba sign-in by checking and parsing the callback URI, then
 * exchanging its token, code and state through GatewayClient on the IO dispatcher. The channel
 * status fetched afterwards decides whether the sign-in succeeded. Every path ends in
 * finishWithResult, which shows a toast, publishes an AuthResult on AlibabaAuthEventBus and closes
 * the activity. The scope belongs to the activity and is cancelled in onDestroy, so work still
 * running then is dropped.
 */
package com.galnetra.work.sdk.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.galnetra.android.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AccioDPLToast
import unnamed.AlibabaAuthEventBus
import unnamed.AlibabaAuthSheet
import unnamed.AuthResult
import unnamed.CallbackUriParser
import unnamed.ConnectorAccountRepository
import unnamed.GatewayClient

class AlibabaAuthCallbackActivity : Activity() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate keeps the
     * code after withContext on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var isHandlingCallback = false

    fun finishWithResult(success: Boolean, message: String) {
        AccioDPLToast.showText(this, message)
        AlibabaAuthEventBus.emitResult(AuthResult(success, message))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleCallback(intent?.data)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleCallback(intent?.data)
    }

    private fun handleCallback(uri: Uri?) {
        // The flag is set here and never cleared, so only the first URI is handled and any later
        // redirect through onNewIntent is ignored.
        if (isHandlingCallback) return
        isHandlingCallback = true
        if (uri == null || !CallbackUriParser.isGatewayCallback(uri)) {
            finishWithResult(false, getString(R.string.sdk_work_alibaba_auth_callback_invalid))
            return
        }

        val authResult = CallbackUriParser.parseAuthResult(uri)
        if (!authResult.hasCredentials()) {
            finishWithResult(false, getString(R.string.sdk_work_alibaba_auth_callback_missing_token))
            return
        }

        val repository = GatewayClient(applicationContext)
        val bindingRepository = ConnectorAccountRepository(this)
        // The owner is read before the exchange starts so that it can be compared once the
        // exchange finishes.
        val ownerKey = bindingRepository.ownerKey()
        scope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    repository.exchangeAlibabaToken(
                        alibabaAccessToken = authResult.accessTokenValue,
                        code = authResult.codeValue,
                        state = authResult.stateValue,
                    )
                    repository.fetchChannelStatus()
                }
            }

            // This throws if onDestroy cancelled the scope during the exchange, so no toast or
            // event fires for a destroyed activity.
            ensureActive()
            val status = result.getOrNull()
            // If the exchange or the fetch throws, status is null and the result counts as a
            // failure. The exception message is shown, or the not-authorized text if there is
            // none.
            val success = status != null && status.isBound()
            if (!success) {
                finishWithResult(
                    success = false,
                    message = result.exceptionOrNull()?.message
                        ?: getString(R.string.sdk_work_alibaba_auth_status_not_authorized),
                )
                return@launch
            }

            // Only mark completion if the bound owner did not change while the exchange ran.
            if (ownerKey != null && bindingRepository.ownerKey() == ownerKey) {
                AlibabaAuthSheet.markAuthCompleted(this@AlibabaAuthCallbackActivity, ownerKey)
            }

            finishWithResult(
                success = true,
                message = getString(R.string.sdk_work_alibaba_auth_success),
            )
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}

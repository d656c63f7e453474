/*
 * Keeps a remote device's language in step with the app's language over a websocket control
 * connection. Connection-state and sandbox-status flows and the public calls all become events on
 * one unbounded channel, and a single coroutine handles them in order, so the sync state other
 * than the provider is changed only there. Each event updates that state, recomputes whether
 * syncing is possible, and sends a language request when a new connection or a pending language
 * calls for one. Successful syncs are stored per account in shared preferences, and failed ones
 * retry with a linear backoff.
 */
package com.galnetra.work.runtime

import android.content.Context
import android.content.SharedPreferences

import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.alibaba.fastjson.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow

internal class VpsLanguageSyncCoordinator(
    context: Context,
    private val manager: RemoteControlManager,
    private val sandboxStatusFlow: StateFlow<VpsSandboxStatus?>,
    private val accountIdProvider: () -> String?,
    private val onSettingsLanguageSyncSucceeded: () -> Unit,
) {
    /**
     * Volatile because it is written by the caller of setLanguageProvider and read on the consumer
     * coroutine.
     */
    @Volatile private var languageProvider: (() -> String?)? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Unlimited capacity means the trySend calls in the public methods are never rejected for lack
     * of room.
     */
    private val events = Channel<Event>(Channel.UNLIMITED)
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private var connectionState: WsConnectionState = manager.getConnectionState().value
    private var sandboxStatus: VpsSandboxStatus? = sandboxStatusFlow.value
    private var isSyncActive = false
    /**
     * Counts transitions into the active state; syncedConnectCount holds the count at the last
     * recorded success and starts at -1, so the first connection (count 1) never matches it.
     */
    private var connectCount = 0L
    private var syncedConnectCount = -1L
    /**
     * pendingSettingsLanguage marks an explicit language change whose success fires the callback,
     * while pendingLanguage is what must be sent whatever the provider returns.
     */
    private var pendingSettingsLanguage: String? = null
    private var pendingLanguage: String? = null
    private var lastAppliedLanguage: String? = null
    private var retryCount = 0
    private var syncTrigger = "connect"

    init {
        scope.launch {
            manager.getConnectionState().collect { events.send(Event.ConnectionChanged(it)) }
        }
        scope.launch {
            sandboxStatusFlow.collect { events.send(Event.SandboxChanged(it)) }
        }
        // Events are handled one at a time, so while setDeviceLanguage is suspended inside
        // handleEvent, later events wait in the channel.
        scope.launch {
            for (event in events) handleEvent(event)
        }
    }

    fun setLanguageProvider(provider: () -> String?) {
        languageProvider = provider
        events.trySend(Event.ProviderChanged)
    }

    fun onLanguageChanged(language: String) {
        events.trySend(Event.LanguageChanged(language))
    }

    fun onForegroundRepair() {
        events.trySend(Event.ForegroundRepair)
    }

    fun onReset() {
        events.trySend(Event.Reset)
    }

    private suspend fun handleEvent(event: Event) {
        when (event) {
            is Event.ConnectionChanged -> connectionState = event.state
            is Event.SandboxChanged -> sandboxStatus = event.status
            is Event.LanguageChanged -> {
                // An unsupported language is dropped before any state changes or any sync attempt.
                val language = event.language.takeIf(::isSupportedLanguage) ?: return
                pendingSettingsLanguage = language
                pendingLanguage = language
                retryCount = 0
                syncTrigger = "app_language_changed"
            }
            Event.ForegroundRepair -> syncTrigger = "foreground_repair"
            Event.Reset -> {
                isSyncActive = false
                connectCount = 0
                syncedConnectCount = -1
                pendingLanguage = null
                pendingSettingsLanguage = null
                lastAppliedLanguage = null
                retryCount = 0
                // Reset returns without syncing. isSyncActive is false afterwards, so the next
                // event seen on a live connection counts as a fresh connect with connectCount 1.
                prefs.edit().clear().apply()
                return
            }
            Event.ProviderChanged,
            Event.Retry -> Unit
        }
        updateConnectionState()
        attemptSyncIfNeeded()
    }

    private fun updateConnectionState() {
        // Syncing needs a connected socket, an ACTIVE sandbox and a non-blank target device id.
        val active = connectionState is WsConnectionState.Connected &&
            sandboxStatus == VpsSandboxStatus.ACTIVE &&
            !manager.getTargetDeviceId().isNullOrBlank()
        // Only the rising edge counts. For example, an active connection after a drop moves
        // connectCount from 1 to 2 and sets the trigger to "reconnect".
        if (active && !isSyncActive) {
            connectCount++
            retryCount = 0
            syncTrigger = if (connectCount == 1L) "connect" else "reconnect"
        }
        isSyncActive = active
    }

    private suspend fun attemptSyncIfNeeded() {
        if (!isSyncActive) return
        val providerLanguage = languageProvider?.invoke()?.takeIf(::isSupportedLanguage)
        val targetLanguage = pendingLanguage ?: providerLanguage ?: return
        // Skips the request when this connection has already synced, nothing is pending and the
        // target equals the last applied language.
        if (syncedConnectCount == connectCount && pendingLanguage == null &&
            targetLanguage == lastAppliedLanguage
        ) return

        // These values are captured before the suspending call so the success path can detect a
        // reconnect that happened while the call was in flight.
        val snapshotConnectCount = connectCount
        val snapshotSeq = manager.getLastSeq()
        val snapshotConnectionKey = manager.getConnectionKey()
        val result = manager.setDeviceLanguage(targetLanguage)
        if (result.isSuccess) {
            // Prefers the language the device reports back when it is supported, otherwise assumes
            // the requested one.
            val appliedLanguage = result.getOrNull()?.data?.result.extractLanguage() ?: targetLanguage
            // Only record the result if the connection the request was sent on is still current.
            if (isSyncActive &&
                manager.getConnectionState().value is WsConnectionState.Connected &&
                sandboxStatusFlow.value == VpsSandboxStatus.ACTIVE &&
                snapshotConnectCount == connectCount &&
                snapshotSeq == manager.getLastSeq() &&
                snapshotConnectionKey == manager.getConnectionKey()
            ) {
                val settingsSuccess = pendingSettingsLanguage == targetLanguage
                syncedConnectCount = snapshotConnectCount
                lastAppliedLanguage = appliedLanguage
                // pendingLanguage is cleared only if it was the value that was sent, not when the
                // target came from the provider.
                if (pendingLanguage == targetLanguage) pendingLanguage = null
                if (settingsSuccess) pendingSettingsLanguage = null
                retryCount = 0
                saveSyncRecord(targetLanguage, appliedLanguage, syncTrigger)
                if (settingsSuccess) runCatching(onSettingsLanguageSyncSucceeded)
            }
        }
        if (result.isFailure) {
            // Keeps the target pending so the retry sends the same language even if it originally
            // came from the provider.
            pendingLanguage = targetLanguage
            // With MAX_RETRIES 2 and a 10 s unit, retries fire after 10 s and then 20 s. After
            // that, only a later event triggers another attempt.
            if (retryCount < MAX_RETRIES) {
                retryCount++
                val backoffMs = retryCount.toLong() * BACKOFF_UNIT_MS
                scope.launch {
                    delay(backoffMs)
                    events.send(Event.Retry)
                }
            }
        }
        // Provider/settings changes can occur while the request is suspended. Route switches back
        // through the coordinator only after the in-flight request has fully settled.
        val currentProviderLanguage = languageProvider?.invoke()?.takeIf(::isSupportedLanguage)
        // The provider is read again after the request settles, and a different language is queued
        // as pending and re-enters through the channel rather than being sent here.
        if (isSyncActive && currentProviderLanguage != null && currentProviderLanguage != targetLanguage) {
            pendingLanguage = currentProviderLanguage
            events.trySend(Event.ProviderChanged)
        }
    }

    private fun saveSyncRecord(
        requestedLanguage: String,
        appliedLanguage: String,
        trigger: String,
    ) {
        // Blank or missing account ids share the key prefix "anonymous".
        val accountId = accountIdProvider()?.takeIf { it.isNotBlank() } ?: "anonymous"
        // Without a last seq value, no record is written.
        val vpsIdentity = manager.getLastSeq()?.toString() ?: return
        val sessionIdentity = manager.getConnectionKey().orEmpty()
        val record = org.json.JSONObject()
            .put("accountId", accountId)
            .put("vpsDeviceId", vpsIdentity)
            .put("vpsSessionId", sessionIdentity)
            .put("requestedLanguage", requestedLanguage)
            .put("appliedLanguage", appliedLanguage)
            .put("trigger", trigger)
            .put("syncedAt", System.currentTimeMillis())
        // One record is kept per account and seq pair, for example under the key "u1:42", and a
        // later sync overwrites it.
        prefs.edit().putString("$accountId:$vpsIdentity", record.toString()).apply()
    }

    private fun isSupportedLanguage(language: String): Boolean =
        language in SUPPORTED_LANGUAGES

    /**
     * Reads "language" from a Map or a fastjson object and keeps it only if it is in
     * SUPPORTED_LANGUAGES; anything else yields null.
     */
    private fun Any?.extractLanguage(): String? = when (this) {
        is Map<*, *> -> this["language"]?.toString()
        is JSONObject -> getString("language")
        else -> null
    }?.takeIf(::isSupportedLanguage)

    private sealed interface Event {
        data class ConnectionChanged(val state: WsConnectionState) : Event
        data class SandboxChanged(val status: VpsSandboxStatus?) : Event
        data class LanguageChanged(val language: String) : Event
        data object ProviderChanged : Event
        data object Retry : Event
        data object ForegroundRepair : Event
        data object Reset : Event
    }

    companion object {
        const val LOG_TAG = "AccioWork-VpsLanguageSync"
        private const val PREFS_NAME = "accio_work_vps_language_sync"
        /**
         * Applies per failure streak; retryCount resets on a new connection, on a language change
         * and on success.
         */
        private const val MAX_RETRIES = 2
        private const val BACKOFF_UNIT_MS = 10_000L

        private val SUPPORTED_LANGUAGES = setOf(
            "en", "zh", "id", "es", "pt", "fr", "de", "ja", "ko", "it",
        )
    }
}

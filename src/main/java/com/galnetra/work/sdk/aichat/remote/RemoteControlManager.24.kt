package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.command.RcPairingService
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.PluginInstallCommandParams
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandOutcome
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import com.alibaba.fastjson.JSONObject

class RemoteControlManager(
    private val wsClient: WsClient,
    private val pairingService: RcPairingService,
    private val vpsSessionService: VpsSessionService,
    private val seqWindowRegistry: SeqWindowRegistry,
) {
    /**
     * Volatile so a write from one thread is seen by reads on any other thread without a lock.
     */
    @Volatile
    private var lastKnownSandboxStatus: VpsSandboxStatus? = null

    // Connected over the websocket and bound to a VPS.
    fun isConnected(): Boolean {
        return wsClient.connectionState.value is WsConnectionState.Connected && isVps()
    }

    suspend fun getActiveConversation(): Result<RemoteCommandResponse> {
        return sendCommand(
            command = CMD_CONVERSATION_ACTIVE,
            params = mapOf("action" to "get")
        )
    }

    /**
     * Same query as the outcome form, wrapped as a Result.
     */
    suspend fun getPluginInstallStatus(
        jobId: String,
    ): Result<RemoteCommandResponse> =
        getPluginInstallStatusOutcome(jobId).asResult()

    /**
     * Returns the outcome itself, not a Result. The arguments are passed to start by position, so
     * their order must match its parameters. flowId and installAttemptId may be null.
     */
    suspend fun startPluginInstall(
        pluginCode: String,
        requestKey: String,
        campaignId: String,
        src: String,
        locale: String,
        flowId: String?,
        installAttemptId: String?,
    ): RemoteCommandOutcome = sendCommandOutcome(
        command = CMD_PLUGIN_INSTALL_START,
        params = PluginInstallCommandParams.start(
            pluginCode,
            requestKey,
            campaignId,
            src,
            locale,
            flowId,
            installAttemptId,
        ),
    )

    companion object {
        private const val CMD_CONVERSATION_ACTIVE = "conversation.active"
        private const val CMD_PLUGIN_INSTALL_START = "plugin.install.start"
    }

    class StaleVpsSessionStatusException :
        IllegalStateException("VPS session changed while status query was in flight")

    private class ParsedPayload(
        val json: JSONObject?,
        val rawJson: String?,
    ) {
        companion object {
            /**
             * One shared instance, so every empty() call returns the same object. This is safe to
             * share because both fields are read-only.
             */
            private val EMPTY = ParsedPayload(null, null)
            fun empty(): ParsedPayload = EMPTY
        }
    }

    /**
     * Sealed, so a when over Outcome is exhaustive with just DeviceSession and Skipped.
     */
    sealed class Outcome {
        class DeviceSession(val deviceId: Long, val sessionId: String) : Outcome()
        class Skipped(
            val skipReason: String,
            val error: RemoteCommandException,
        ) : Outcome()
    }
}

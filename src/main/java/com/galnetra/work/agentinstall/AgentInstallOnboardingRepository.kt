/*
 * Fetches the active agent-install offer for a request context and sends feedback on offers or
 * campaigns, running both on the IO dispatcher inside runCatching so thrown errors come back as
 * Result failures. Both paths pass the MTOP response through validateBusinessResponse, which
 * rejects a null or failed API call, an empty data object, and a false "ok" or "success" flag. The
 * active path pulls a data object out and gives its JSON text to AgentInstallCampaignParser. The
 * feedback path requires a true "data" flag. Offer and campaign feedback are both turned into an
 * AgentInstallFeedbackPayload before the one shared send method.
 */
package com.galnetra.work.agentinstall

import android.util.Log

import com.alibaba.intl.android.mtop.MtopResponseWrapper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.util.Locale

import unnamed.AgentInstallOnboardingWorker
import unnamed.AgentOffer
import unnamed.AgentOfferMapper
import unnamed.RequestContext

class AgentInstallOnboardingRepository(
    private val onboardingApi: AccioWorkAgentInstallOnboardingApi = AgentInstallOnboardingWorker(),
) {
    suspend fun queryActiveOffer(
        requestContext: RequestContext,
    ): Result<AgentOffer?> = withContext(Dispatchers.IO) {
        runCatching {
            // Terminal type is fixed to "vps" here, while feedback takes it from the payload; the
            // locale goes out as a language tag such as "en-US".
            val responseWrapper = onboardingApi.queryUserOnboardingActive(
                accioIdValue = requestContext.accioId,
                deviceIdValue = requestContext.deviceId,
                appVersionValue = requestContext.appVersion,
                srcValue = requestContext.src,
                terminalTypeValue = "vps",
                localeValue = Locale.getDefault().toLanguageTag(),
            )
            val data = responseWrapper.extractActiveData()
            val offer = AgentInstallCampaignParser.parseCampaign(data.toString(), requestContext)
            // A missing offer still yields a successful Result holding null, so callers must tell
            // "nothing to show" apart from a failure.
            if (offer == null) {
                Log.i(TAG, "Active returned no displayable offer")
            } else {
                runOfferAction(offer)
            }
            offer
        }
    }

    suspend fun submitOfferFeedback(
        offer: AgentOffer,
        action: AgentInstallFeedbackAction,
    ): Result<Boolean> = sendFeedbackPayload(
        AgentInstallFeedbackPayload.fromOffer(
            offer = offer,
            action = action,
        ),
    )

    suspend fun submitCampaignFeedback(
        campaign: AgentInstallCampaign,
        action: AgentInstallFeedbackAction,
    ): Result<Boolean> = sendFeedbackPayload(
        AgentInstallFeedbackPayload.fromCampaign(
            campaign = campaign,
            action = action,
        ),
    )

    private suspend fun sendFeedbackPayload(
        payload: AgentInstallFeedbackPayload,
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val responseWrapper = onboardingApi.feedbackUserOnboarding(
                campaignIdValue = payload.campaignId,
                actionValue = payload.action,
                srcValue = payload.src,
                deviceIdValue = payload.deviceId,
                accioIdValue = payload.accioId,
                terminalTypeValue = payload.terminalType,
                appVersionValue = payload.appVersion,
            )
            // Either returns true or throws, so a successful Result from feedback always holds
            // true.
            responseWrapper.validateFeedbackResponse()
        }
    }

    private fun runOfferAction(offer: AgentOffer) {
        val campaign = AgentOfferMapper.toCampaign(offer) ?: return
        val installAction = campaign.action as? AgentInstallAction.InstallPackage ?: return
        val targetFileName = installAction.target?.fileName ?: return
        val fileName = installAction.fileName ?: return
        // The result of this comparison is not used.
        targetFileName == fileName
    }

    private fun MtopResponseWrapper?.validateFeedbackResponse(): Boolean {
        val payload = validateBusinessResponse()
        // A missing "data" key and "data": false both count as rejection; only a true flag passes.
        if (!payload.has("data") || !payload.optBoolean("data", false)) {
            throw IllegalArgumentException("Onboarding Feedback was rejected")
        }
        return true
    }

    private fun MtopResponseWrapper?.extractActiveData(): JSONObject {
        val payload = validateBusinessResponse()
        // Prefers a nested "data" object, and falls back to the whole payload when the fields sit
        // at the top level, as shown by a "shouldShow" key.
        return payload.optJSONObject("data")
            ?: payload.takeIf { it.has("shouldShow") }
            ?: throw IllegalStateException("Onboarding Active data is empty")
    }

    private fun MtopResponseWrapper?.validateBusinessResponse(): JSONObject {
        if (this == null || !isApiSuccess) {
            throw IllegalArgumentException("Onboarding MTOP request failed")
        }
        val dataJsonObject = this.dataJsonObject
            ?: throw IllegalStateException("Onboarding MTOP response is empty")
        // "ok" is checked before "success", so {"ok": true, "success": false} passes, and a
        // payload with neither key is treated as success.
        val businessFailed = when {
            dataJsonObject.has("ok") -> !dataJsonObject.optBoolean("ok", false)
            dataJsonObject.has("success") -> !dataJsonObject.optBoolean("success", false)
            else -> false
        }
        if (businessFailed) {
            throw IllegalArgumentException("Onboarding business request failed")
        }
        return dataJsonObject
    }

    companion object {
        private const val TAG = "AccioWork-AgentInstall"
    }
}

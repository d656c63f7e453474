/*
 * Sends a user's feedback on a chat message as one synchronous MTOP POST, but only when a remote
 * config switch allows it. create copies its inputs, then on the IO dispatcher checks
 * isSubmitEnabled, builds the parameters through FeedbackClient, sets login, headers and a domain
 * picked by DomainSwitch, and reads the feedback id from the response data. The switch value comes
 * through configLookup, which reads OrangeConfig unless it is replaced. Any exception other than
 * cancellation becomes Result.failure, and a disabled switch gives success with a null id.
 */
package com.galnetra.work.sdk.aichat.feedback

import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopRequestWrapper
import com.alibaba.intl.android.mtop.MtopResponseWrapper
import com.taobao.orange.OrangeConfig
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.DomainSwitch
import unnamed.FeedbackClient
import unnamed.SdkConstants
import unnamed.WsUrlBuilder

internal class MessageFeedbackService {
    /**
     * Any function with the same (group, key, default) shape can be assigned here, and
     * isSubmitEnabled will then read its switch through that function.
     */
    internal var configLookup: (group: String, key: String, default: String) -> String =
        ::readOrangeConfig

    suspend fun create(
        context: Map<String, String>,
        options: List<String>,
        description: String
    ): Result<Long?> {
        // Copies are taken before the thread switch, so later changes the caller makes to its own
        // map or list do not reach the request.
        val snapshot = LinkedHashMap(context)
        val selectedOptions = options.toList()
        return withContext(Dispatchers.IO) {
            try {
                if (!isSubmitEnabled()) {
                    // A disabled switch is reported as success with a null id rather than as a
                    // failure.
                    return@withContext Result.success(null)
                }
                val params = FeedbackClient.buildFeedbackParams(
                    offendingMessage = snapshot,
                    labels = selectedOptions,
                    feedbackContent = description,
                    appVersionName = WsUrlBuilder.getAppVersion()
                )
                val domain = DomainSwitch.isAiDomainEnabled()
                val mtopRequest = MtopRequestWrapper.build(
                    FEEDBACK_CREATE_API,
                    "1.0",
                    "POST"
                ).apply {
                    params.forEach { (key, value) ->
                        addRequestParameters(key, value)
                    }
                    setNeedLogin(true)
                    appendDefaultParams = false
                    addRequestHeaders("x-source", "ACCIO_MOBILE")
                    addRequestHeaders("x-package-region", SdkConstants.getRegionName())
                    // The AI host is used only when DomainSwitch reports the AI domain as enabled.
                    setCustomDomain(
                        if (domain) "acs.m.assistant-ai.example" else "acs.m.assistant.example",
                        null,
                        null
                    )
                }
                val response = MtopClient.syncRequest(mtopRequest, MtopResponseWrapper::class.java)
                // Both a null response and an API-level failure throw here, and the generic catch
                // below turns the exception into Result.failure.
                if (response == null || !response.isApiSuccess) {
                    throw IllegalStateException("Feedback MTOP failed")
                }
                val dataJson = response.dataJsonObject
                    ?: throw IllegalStateException("Missing feedback response")
                Result.success(FeedbackClient.parseFeedbackId(dataJson.toString()))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Result.failure(error)
            }
        }
    }

    fun isSubmitEnabled(): Boolean {
        // If the lookup throws, the value becomes null, and null counts as enabled.
        val raw = runCatching {
            configLookup(REMOTE_CONTROL_GROUP, FEEDBACK_SUBMIT_KEY, "true")
        }.getOrNull()
        // Trimming and lowercasing make " OFF " match "off" and return false, while null, "", "1"
        // or any unknown text return true.
        return when (raw?.trim()?.lowercase(Locale.ROOT)) {
            "0", "false", "no", "off" -> false
            else -> true
        }
    }

    companion object {
        const val FEEDBACK_CREATE_API = "mtop.alibaba.phoenix.feedbackservice.create"
        const val REMOTE_CONTROL_GROUP = "accio_remote_control"
        const val FEEDBACK_SUBMIT_KEY = "feedback_submit_enabled"

        private fun readOrangeConfig(group: String, key: String, default: String): String {
            return OrangeConfig.getInstance().getConfig(group, key, default)
        }
    }
}

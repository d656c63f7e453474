/*
 * Keeps two speech access tokens in memory: currentToken from one request, and aliYunToken with
 * its appKey and region from another. Each value is also mirrored to the "speech_recognizer"
 * preference file. The first access to the object runs init, which fills the fields from that
 * file, so cached values are usable before any request. Each request runs as a network task; its
 * success or error handler logs, tracks an event, saves a non-empty token and then calls the
 * optional callback. Tokens pass through maskToken before being logged or tracked.
 */
package unnamed

import com.galnetra.speechrecognizer.model.NLSAccessTokenResponseWrapper
import com.galnetra.speechrecognizer.model.SpeechAccessTokenResponseWrapper
import com.alibaba.android.sourcingbase.SourcingBase

object VoiceTokenManager {

    // region 自己服务端的 token
    var currentToken: String? = ""

    // endregion

    // region 阿里云的 Token
    var aliYunToken: String? = ""

    // endregion

    // region 阿里云的 app key 和 region
    var appKey: String? = ""
    /**
     * Fields start as empty strings; cache loading overwrites each one only with a non-empty
     * stored value, while saveAliYunToken sets appKey and region whenever the token is non-empty,
     * even to null.
     */
    var region: String? = ""

    // endregion

    init {
        // 初始化时加载本地缓存的 token
        loadTokensFromCache()
    }

    /**
     * Starts both requests at once without waiting. The trailing lambda is the fail callback, so a
     * failed first request is retried exactly once. The retry has no callbacks, so it never
     * retries again.
     */
    fun refreshVoiceToken() {
        // 失败时不带回调地再请求一次
        requestVoiceToken(null) {
            requestVoiceTokenWithoutCallbacks()
        }
        requestAliYunToken()
    }

    // region 步骤 1：自己服务端获取 token
    private fun requestVoiceTokenWithoutCallbacks() = requestVoiceToken(null, null)

    fun requestVoiceToken(
        // Token 获取成功后的回调
        success: (() -> Unit)?,
        // Token 获取失败后的回调
        fail: (() -> Unit)? = null,
    ) {
        // 发布打点事件
        trackEvent("accio_audio.request_token")
        // The success handler still checks the token, because the task can complete without error
        // yet return a null response or an empty token.
        android.nirvana.core.async.TaskFactory.forJob(this::fetchVoiceToken)
            .success { handleVoiceTokenResponse(success, fail, it) }
            .error { handleVoiceTokenError(fail, it) }
            .fireNetworkAsync()
    }

    private fun fetchVoiceToken(): SpeechAccessTokenResponseWrapper? {
        // 这里进行了网络请求
        return SpeechTokenApi.requestSpeechAccessToken()
    }

    private fun handleVoiceTokenResponse(
        // Token 获取成功后的回调
        success: (() -> Unit)?,
        // Token 获取失败后的回调
        fail: (() -> Unit)?,
        response: SpeechAccessTokenResponseWrapper?
    ) {
        // 返回的 token 为空
        if (response?.token.isNullOrEmpty()) {
            // A null response or an empty token counts as failure: it is tracked and logged, fail
            // is called, and currentToken keeps its old value.
            trackEvent(
                "accio_audio.request_token_fail",
                mapOf("response" to response.toString())
            )
            logError(
                "[Token] requestVoiceToken error: token is null"
            )
            fail?.invoke()
            return
        }

        trackEvent(
            "accio_audio.request_token_success",
            mapOf("token" to maskToken(response?.token))
        )
        // 如果正常，更新 token
        saveVoiceToken(response?.token)
        // The token is saved before success runs, so the callback already sees the new
        // currentToken.
        success?.invoke()
        // 打印日志
        logError("[Token] requestVoiceToken success update currentToken: ${maskToken(currentToken)}")

    }

    /**
     * A failed task gets the same outcome as an empty response, with the exception message in the
     * log and event; no stored value changes.
     */
    private fun handleVoiceTokenError(
        // Token 获取失败后的回调
        fail: (() -> Unit)?,
        error: Exception?
    ) {
        // 打印错误日志
        logError("[Token] requestVoiceToken error: ${error?.message}")
        // 发布一个打点事件
        trackEvent(
            "accio_audio.request_token_fail",
            mapOf("error" to error?.message)
        )
        fail?.invoke()
    }

    // endregion

    // region 步骤 2：阿里云获取 token
    fun requestAliYunToken(
        success: (() -> Unit)? = null, fail: (() -> Unit)? = null
    ) {
        logError("[Token] start requestAliYunVoiceToken")
        // 发布一个打点
        trackEvent("accio_audio.request_aliyun_token")
        android.nirvana.core.async.TaskFactory.forJob(this::fetchAliYunToken)
            .success { handleAliYunTokenResponse(success, fail, it) }
            .error { handleAliYunTokenError(fail, it) }
            .fireNetworkAsync()
    }

    private fun fetchAliYunToken(): NLSAccessTokenResponseWrapper? {
        return SpeechTokenApi.requestNlsAccessToken()
    }

    private fun handleAliYunTokenResponse(
        success: (() -> Unit)?,
        fail: (() -> Unit)?,
        response: NLSAccessTokenResponseWrapper?
    ) {
        // A null response or a null parse result takes the failure branch; otherwise the parsed
        // token, appKey and region are tracked and saved, and then success runs.
        response?.parseAccessToken()?.let {
            // 发布成功打点
            trackEvent(
                "accio_audio.request_aliyun_token_success",
                mapOf(
                    "token" to maskToken(it.token),
                    "region" to it.region,
                    "appKey" to it.appKey
                )
            )
            // 保存 aliyun 给的 token 给内存和硬盘中
            saveAliYunToken(it.token, it.appKey, it.region)
            // 成功回调
            success?.invoke()
            logError("[Token] requestAliYunVoiceToken success region: ${it.region} appKey: ${it.appKey}")
        } ?: run {
            logError("[Token] requestAliYunVoiceToken error: token is null")
            // 发布失败打点
            trackEvent(
                "accio_audio.request_aliyun_token_fail",
            )
            fail?.invoke()
        }

    }

    private fun handleAliYunTokenError(
        fail: (() -> Unit)?, error: Exception?
    ) {
        logError("[Token] requestAliYunVoiceToken error: ${error?.message}")
        // 发布失败打点
        trackEvent(
            "accio_audio.request_aliyun_token_fail",
            mapOf(
                "exception" to error?.message
            )
        )
        fail?.invoke()
    }

    // endregion

    // region 加载本地缓存的 token，和配置
    private fun loadTokensFromCache() {
        // 填充本地 token 的内容
        // 加载自己的服务器的 token 进行填充
        val cacheToken = PreferenceHelper.getStringFromFile(
            SourcingBase.getInstance().applicationContext,
            "speech_recognizer",
            "speech_access_token"
        )
        // A missing or empty cached value leaves the field at its initial value; the same rule
        // holds for each of the four keys read here.
        if (!cacheToken.isNullOrEmpty()) {
            currentToken = cacheToken
        }

        // 加载阿里云的 token 进行填充
        val aliyunToken = PreferenceHelper.getStringFromFile(
            SourcingBase.getInstance().applicationContext,
            "speech_recognizer",
            "speech_aliyun_access_token"
        )
        if (!aliyunToken.isNullOrEmpty()) {
            VoiceTokenManager.aliYunToken = aliyunToken
        }

        // 加载阿里云的 appKey 进行填充
        val aliyunAppKey = PreferenceHelper.getStringFromFile(
            SourcingBase.getInstance().applicationContext,
            "speech_recognizer",
            "speech_aliyun_app_key"
        )
        if (!aliyunAppKey.isNullOrEmpty()) {
            appKey = aliyunAppKey
        }

        // 加载阿里云的 region 进行填充
        val aliyunRegion = PreferenceHelper.getStringFromFile(
            SourcingBase.getInstance().applicationContext,
            "speech_recognizer",
            "speech_aliyun_region"
        )
        if (!aliyunRegion.isNullOrEmpty()) {
            region = aliyunRegion
        }

        // 打点
        trackEvent(
            "accio_audio.init_token",
            mapOf(
                "cacheToken" to maskToken(currentToken),
                "aliYunToken" to maskToken(aliyunToken),
                "region" to aliyunRegion
            )
        )
        // This log and the event above use the values read from the file for the second token and
        // region rather than the fields, while currentToken is the field after loading.
        logError("[Token] initTokenFromCache currentToken: ${maskToken(currentToken)} cacheToken: ${maskToken(cacheToken)} aliYunToken: ${maskToken(aliyunToken)} region: $aliyunRegion")
    }
    // endregion

    // 日志和打点中不输出 token 明文，空值原样保留
    private fun maskToken(token: String?): String? = if (token.isNullOrEmpty()) token else "***"

    // region 保存阿里云的 token 进入到本地和内存当中

    // 保存 token，appKey 和 region
    private fun saveAliYunToken(token: String?, appKey: String?, region: String?) {
        // Token 为空，直接返回
        if (token.isNullOrEmpty()) return
        // Reached only with a non-empty token; appKey and region are written to memory and to the
        // file exactly as given, even when null.
        VoiceTokenManager.aliYunToken = token
        VoiceTokenManager.appKey = appKey
        VoiceTokenManager.region = region
        val context = SourcingBase.getInstance().applicationContext
        // 将内容保存到缓存中
        PreferenceHelper.putStringInFile(context,
            "speech_recognizer",
            "speech_aliyun_access_token",
            token)
        PreferenceHelper.putStringInFile(context, "speech_recognizer", "speech_aliyun_app_key", appKey)
        PreferenceHelper.putStringInFile(context, "speech_recognizer", "speech_aliyun_region", region)
    }

    // 自己服务端提供的 Token
    private fun saveVoiceToken(token: String?) {
        // Token 为空，直接返回
        if (token.isNullOrEmpty()) return
        VoiceTokenManager.currentToken = token
        val context = SourcingBase.getInstance().applicationContext
        PreferenceHelper.putStringInFile(context,
            "speech_recognizer",
            "speech_access_token",
            token)
    }
    // endregion
}

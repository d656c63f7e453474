/*
 * Talks to an HTTP gateway to learn whether the signed-in account has an authorized connector
 * record, and to exchange a callback token through a JSON-RPC tool proxy. Queries go through
 * postJson, which adds shared headers, picks one of two shared OkHttp clients, reports telemetry
 * and returns the raw body. The body is then parsed: either as one JSON object or as SSE-style
 * data: lines that are walked recursively for nested objects. A positive channel result is stored
 * per user key and served from getCachedStatus until it ages out. The companion holds state shared
 * by every instance: the base URL rule, both HTTP clients and the one-refresh-at-a-time flag.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.nirvana.core.async.TaskFactory
import android.os.Build
import android.provider.Settings
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient as HttpClient
import okhttp3.Request as HttpRequest
import okhttp3.RequestBody.Companion.toRequestBody

class GatewayClient(
    context: Context,
    gatewayBaseUrl: String? = null
) {

    /**
     * Only the application context is kept, so a client instance does not hold on to an Activity.
     */
    private val appContext = context.applicationContext
    /**
     * A null constructor argument falls back to the base URL resolved from the environment when
     * the client is built, and it is fixed for this instance from then on.
     */
    private val gatewayBaseUrl = gatewayBaseUrl ?: GatewayEnvironment.resolveBaseUrl()
    /**
     * The package lookup runs at most once per client instance, on first use, and every header and
     * payload built later reuses the result.
     */
    private val appVersionLazy = lazy { resolveAppVersion() }

    fun fetchChannelStatus(maxAgeMs: Long = DEFAULT_MAX_AGE_MS): ConnectorBindingStatus {
        // Only an authorized, fresh cache entry short-circuits; otherwise a blocking network query
        // runs on the caller's thread and throws if no token is present.
        return getCachedStatus(maxAgeMs) ?: queryChannelStatus()
    }

    fun getStoredAuthFlag(accountId: String?): Boolean? {
        return AlibabaAuthStore.getAuthorization(appContext, accountId)?.isAuthorized()
    }

    /**
     * 在后台刷新连接器状态。
     *
     * 当缓存仍有效时直接返回；否则发起一次后台查询，同一时间只允许一个查询在进行。
     */
    fun refreshInBackground(maxAgeMs: Long = DEFAULT_MAX_AGE_MS) {
        // A fresh authorized cache means there is nothing to refresh, so no task is queued and the
        // shared flag is left alone.
        if (getCachedStatus(maxAgeMs) != null) {
            return
        }

        // The check and the set happen under the companion lock, so concurrent callers from any
        // instance queue at most one background query until the flag is cleared.
        synchronized(GatewayEnvironment.lock) {
            if (GatewayEnvironment.gatewayResetScheduled) {
                return
            }
            GatewayEnvironment.gatewayResetScheduled = true
        }

        TaskFactory.forJob {
            queryChannelStatus()
        }.onSuccess {
            // The flag is cleared on both success and error; without that, one failed query would
            // block every later background refresh.
            GatewayEnvironment.resetGatewayState()
        }.onError {
            GatewayEnvironment.resetGatewayState()
        }.execute()
    }

    /**
     * 返回当前用户在网关侧查询到的阿里系授权状态。
     */
    fun queryChannelStatus(): ConnectorBindingStatus {
        val session = requireSession()
        // A missing token has already thrown in requireSession, so orEmpty here only satisfies the
        // nullable type.
        val payload = buildBasePayload(session.token.orEmpty()).apply {
            put("packageRegion", getRegionCode())
            put("ipRegion", getCountryCode())
        }
        val body = postJson(CHANNEL_PATH, payload, acceptSse = false)
        val root = parseJsonOrThrow(body)
        // A reply that parses but reports failure is turned into an IOException before any
        // authorization state is written.
        checkGatewayError(root)

        val data = root.getJSONObject("data")
        // When the reply has no data object, the root itself is searched, so both wrapped and flat
        // replies are handled.
        val bound = containsAuthorizedRecord(data ?: root)
        // Negative results are stored too; getCachedStatus ignores them, so an unauthorized user
        // is queried again on the next call.
        AlibabaAuthStore.saveAuthorization(appContext, session.resolveUserKey(), bound)
        return ConnectorBindingStatus(
            bound = bound,
            rawResponse = body
        )
    }

    /**
     * 读取本地缓存的授权状态，仅在已授权且未超过 [maxAgeMs] 时返回。
     */
    fun getCachedStatus(maxAgeMs: Long = DEFAULT_MAX_AGE_MS): ConnectorBindingStatus? {
        // No signed-in user, or a blank token, means no cache rather than an exception.
        val session = runCatching { requireSession() }.getOrNull() ?: return null
        val storedAuth = AlibabaAuthStore.getAuthorization(appContext, session.resolveUserKey())
            ?: return null
        if (!storedAuth.isAuthorized()) {
            return null
        }
        val ageMs = System.currentTimeMillis() - storedAuth.getAuthorizedTimestamp()
        // Negative ages are rejected as well as stale ones. With the default 300000 ms limit, an
        // entry stored 1000 ms ago is served, while one whose timestamp lies ahead of the clock is
        // not.
        if (ageMs !in 0..maxAgeMs) {
            return null
        }
        // A cache hit carries no raw response, so callers cannot tell a cached result apart from a
        // live one except by the empty rawResponse.
        return ConnectorBindingStatus(
            bound = true,
            rawResponse = ""
        )
    }

    /**
     * 通过 MCP JSON-RPC 代理工具调用网关侧能力。
     */
    private fun callMcpTool(toolName: String, arguments: JSONObject): String {
        val session = requireSession()
        val language = getLanguageTag()
        // Two separate IDs are used: requestId sits on the outer payload and is what postJson
        // reads for telemetry, while callId is the JSON-RPC id of the inner tools/call request.
        val requestId = UUID.randomUUID().toString()
        val callId = UUID.randomUUID().toString()
        val params = JSONObject().apply {
            put("name", toolName)
            put("arguments", arguments)
        }
        val request = JSONObject().apply {
            put("jsonrpc", "2.0")
            put("id", callId)
            put("method", "tools/call")
            put("params", params)
        }
        val payload = JSONObject().apply {
            put("accessToken", session.token.orEmpty())
            put("appVersion", getAppVersion())
            put("language", language)
            put("clientType", GatewayEnvironment.clientType)
            put("deployTarget", GatewayEnvironment.deployTarget)
            put("requestId", requestId)
            put("request", request)
        }
        // Tool calls always use the SSE client and Accept header because the proxy may answer with
        // an event stream instead of a single JSON object.
        return postJson(MCP_PROXY_PATH, payload, acceptSse = true)
    }

    fun exchangeAlibabaToken(alibabaAccessToken: String?, code: String?, state: String?) {
        val directToken = alibabaAccessToken?.trim().orEmpty()
        val callbackCode = code?.trim().orEmpty()
        if (directToken.isBlank() && callbackCode.isBlank()) {
            throw IllegalArgumentException("Missing Alibaba callback token")
        }

        val args = JSONObject().apply {
            // A direct token takes priority over the callback code, and both are sent under the
            // same argument name.
            put("access_token", directToken.ifBlank { callbackCode })
            if (!state.isNullOrBlank()) {
                put("state", state)
            }
        }
        val raw = callMcpTool("exchange_alibaba_connector_token", args)
        // The first parsed object that has an ok key is taken as the result, whether it arrived as
        // the whole body, as an SSE data line or nested inside a text field.
        val response = parseJsonObjects(raw)
            .firstOrNull { it.containsKey("ok") }
            ?: throw IOException("Invalid Alibaba auth exchange response")
        // A missing or non-boolean ok value counts as failure, just like false, and the error text
        // prefers detail, then message, then a fixed fallback.
        if (response.getBoolean("ok") != true) {
            throw IOException(
                response.getString("detail") ?: response.getString("message") ?: "Alibaba auth exchange failed"
            )
        }
    }

    private fun postJson(path: String, payload: JSONObject, acceptSse: Boolean): String {
        val telemetry = WorkTelemetry.beginRequest(
            apiName = when (path) {
                "/api/channel/query" -> "auth.query_channel"
                MCP_PROXY_PATH -> "auth.mcp_proxy"
                else -> "auth.gateway_request"
            },
            transport = "http",
            method = "POST",
            requestId = payload.getString("requestId"),
            extra = mapOf("acceptSse" to acceptSse)
        )
        val json = payload.toJSONString()
        val body = json.toRequestBody(jsonMediaType)
        val request = HttpRequest.Builder()
            .url("${gatewayBaseUrl.trimEnd('/')}$path")
            .post(body)
            .headers(buildHeaders(acceptSse))
            .build()
        val client = if (acceptSse) sseClient else defaultClient

        return try {
            // use closes the response on every path, including the throws inside the block.
            client.newCall(request).execute().use { response ->
                val bodyString = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    telemetry.reportFailure(
                        errorCode = response.code.toString(),
                        errorMsg = "Gateway request failed: ${response.code} ${response.message}",
                        httpCode = response.code
                    )
                    // The error text includes at most 512 characters of the body, with token-like
                    // values masked by formatBodyForLog.
                    throw IOException(
                        "Gateway request failed: ${response.code} ${response.message} ${formatBodyForLog(bodyString)}"
                    )
                }
                if (bodyString.isBlank()) {
                    telemetry.reportFailure(
                        "empty_response",
                        "Gateway returned empty response",
                        "schema"
                    )
                    throw IOException("Gateway returned empty response")
                }
                telemetry.reportSuccess(
                    httpCode = response.code,
                    responseSize = bodyString.toByteArray(Charsets.UTF_8).size.toLong()
                )
                bodyString
            }
        } catch (error: Throwable) {
            telemetry.reportFailure(
                errorCode = error::class.java.simpleName,
                errorMsg = error.message
            )
            // The original exception is rethrown unchanged after telemetry, so callers see the
            // same IOException or runtime error.
            throw error
        }
    }

    private fun requireSession(): AccioWorkSdkAccountSnapshot {
        val auth = AccountSessionProvider.getCurrentAccountInfo()
        // Both null and blank tokens are treated as signed out.
        if (auth.token.isNullOrBlank()) {
            throw IllegalStateException("User not authenticated")
        }
        return auth
    }

    private fun buildHeaders(acceptSse: Boolean): Headers {
        val builder = Headers.Builder()
            .add("Content-Type", "application/json")
            .add("x-app-version", getAppVersion())
            .add("x-language", getLanguageTag())
            .add("x-os", GatewayEnvironment.osName)
            .add("x-source", GatewayEnvironment.sourceName)
            .add("x-deploy-target", GatewayEnvironment.deployTarget)
            .add("x-utdid", getDeviceId())
            .add("x-cna", getDeviceId())
        if (acceptSse) {
            builder.add("Accept", "application/json, text/event-stream")
        }
        return builder.build()
    }

    private fun buildBasePayload(accessToken: String): JSONObject {
        return JSONObject().apply {
            put("accessToken", accessToken)
            put("clientType", GatewayEnvironment.clientType)
            put("source", GatewayEnvironment.sourceName)
            put("version", getAppVersion())
            put("uniqueId", getDeviceId())
        }
    }

    private fun checkGatewayError(root: JSONObject) {
        // A reply without a success key passes; only an explicit false raises, with message
        // preferred over code.
        if (root.containsKey("success") && !root.getBooleanValue("success")) {
            val message = root.getString("message") ?: root.getString("code") ?: "Gateway request failed"
            throw IOException(message)
        }
    }

    private fun parseJsonOrThrow(raw: String): JSONObject {
        return try {
            // The non-null assertion turns a null parse result into an exception that the catch
            // wraps, so callers only ever see IOException here.
            JSON.parseObject(raw)!!
        } catch (e: Exception) {
            throw IOException("Invalid JSON response", e)
        }
    }

    /**
     * 解析网关返回结果为结构化的 JSON 对象列表。
     *
     * 网关返回值可能是单个 JSON 对象文本，也可能是 SSE 风格的
     * `data:` 事件流，因此这里会先提取出可解析的 JSON 文本，再递归抽取其中的对象节点。
     */
    private fun parseJsonObjects(raw: String): List<JSONObject> {
        val objects = mutableListOf<JSONObject>()
        val jsonTexts = mutableListOf<String>()
        val trimmed = raw.trim()
        // The whole body is tried as one JSON object only when it starts with a brace; SSE lines
        // are collected separately, so a plain object body and an event stream both yield texts.
        if (trimmed.startsWith("{")) {
            jsonTexts += trimmed
        }
        val dataEvents = raw.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("data:") }
            .map { it.removePrefix("data:").trim() }
            .filter { it.isNotBlank() && it != "[DONE]" }
        jsonTexts += dataEvents
        // Texts that fail to parse are dropped silently, so a stream with some malformed events
        // still yields objects from the rest.
        jsonTexts.forEach { text ->
            runCatching { JSON.parse(text) }
                .getOrNull()
                ?.let { collectJsonTextNodes(it, objects, 0) }
        }
        return objects
    }

    /**
     * 递归收集所有 JSON 对象节点。
     *
     * 数组中的每个对象都会被展开，嵌套对象和字符串中的 JSON 也会继续向下收集。
     */
    private fun collectJsonTextNodes(value: Any?, output: MutableList<JSONObject>, depth: Int) {
        // The depth limit bounds recursion through nested objects and embedded JSON strings at 64
        // levels; anything deeper is ignored without error.
        if (depth > MAX_JSON_DEPTH) {
            return
        }
        when (value) {
            is JSONObject -> {
                // Objects are added before their children, so output is in pre-order and an outer
                // object comes ahead of the objects nested inside it.
                output.add(value)
                value.getString("text")?.let { text ->
                    runCatching { JSON.parse(text.trim()) }
                        .getOrNull()
                        ?.let { collectJsonTextNodes(it, output, depth + 1) }
                }
                value.values.forEach { nested -> collectJsonTextNodes(nested, output, depth + 1) }
            }
            is JSONArray -> {
                for (index in 0 until value.size) {
                    collectJsonTextNodes(value[index], output, depth + 1)
                }
            }
            is String -> {
                val text = value.trim()
                // Only strings that look like an object or array are parsed, which avoids treating
                // plain values such as numbers or words as JSON.
                if (text.startsWith("{") || text.startsWith("[")) {
                    runCatching { JSON.parse(text) }
                        .getOrNull()
                        ?.let { collectJsonTextNodes(it, output, depth + 1) }
                }
            }
        }
    }

    /**
     * 收集响应中的所有 JSON 数组节点。
     *
     * 包括顶层数组以及嵌套在对象字段中的数组。
     */
    private fun collectJsonArrays(value: Any?): List<JSONArray> {
        val result = mutableListOf<JSONArray>()
        val queue = ArrayDeque<Any?>()
        if (value != null) {
            queue.add(value)
        }
        while (queue.isNotEmpty()) {
            // removeLast makes this an iterative depth-first walk, so deep nesting does not grow
            // the call stack. Arrays are collected but not searched further, so arrays inside
            // array elements are not returned.
            when (val current = queue.removeLast()) {
                is JSONArray -> result.add(current)
                is JSONObject -> current.values.forEach { nested ->
                    if (nested != null) {
                        queue.add(nested)
                    }
                }
            }
        }
        return result
    }

    /**
     * 判断返回数据中是否存在任一已授权的 Alibaba 记录。
     *
     * 先直接判断对象自身，再扫描其中各数组里的记录。
     */
    private fun containsAuthorizedRecord(data: JSONObject): Boolean {
        if (isAuthorizedData(data)) {
            return true
        }
        return collectJsonArrays(data).any { array ->
            (0 until array.size).any { index ->
                val item = array[index]
                // Only objects that sit directly in an array are checked, and they go through the
                // provider filter rather than isAuthorizedData.
                item is JSONObject && isAlibabaRecord(item)
            }
        }
    }

    /**
     * 判断单条返回记录是否表示 Alibaba 渠道已授权。
     *
     * 记录里既可能直接给出显式授权字段，也可能通过状态字段表达授权成功。
     */
    private fun isAuthorizedData(data: JSONObject): Boolean {
        val explicitAuthorized = data.getBoolean("authorized")
        if (explicitAuthorized != null) {
            // An explicit authorized field wins outright: false here returns false even if a
            // status field says success.
            return explicitAuthorized
        }
        val legacyAuthorized = data.getBoolean("isAuthorized")
        if (legacyAuthorized != null) {
            return legacyAuthorized
        }
        // Status fields are tried in this order; the first non-blank one decides.
        val status = data.firstNonBlankString("status", "gatewayStatus", "displayStatus")
        return status != null && isSuccessStatus(status)
    }

    /**
     * 判断单条网关记录是否属于 Alibaba 渠道的已授权记录。
     *
     * 同时兼容多个字段名；记录中没有状态字段时视为已授权。
     */
    private fun isAlibabaRecord(record: JSONObject): Boolean {
        val provider = record.firstNonBlankString("provider", "id", "connectorId", "channelType")
            ?.lowercase()
        // A record with no provider-like field gives null, which is not in the set, so it is
        // rejected.
        if (provider !in setOf("alibaba", "alibaba.com", "alibaba_com")) {
            return false
        }
        val status = record.firstNonBlankString("status", "gatewayStatus", "displayStatus")
        // A matching provider with no status field counts as authorized; a status must be one of
        // the success words.
        return status == null || isSuccessStatus(status)
    }

    /**
     * 将网关状态字符串归一化为“是否成功”的布尔语义。
     */
    private fun isSuccessStatus(status: String): Boolean {
        // Matching ignores case and surrounding spaces, so " Connected " counts as success.
        return when (status.trim().lowercase()) {
            "success", "authorized", "active", "connected", "ok", "true" -> true
            else -> false
        }
    }

    /**
     * 按顺序返回 JSON 对象中第一个非空字符串字段值。
     */
    private fun JSONObject.firstNonBlankString(vararg keys: String): String? {
        return keys.firstNotNullOfOrNull { key ->
            getString(key)?.takeIf { it.isNotBlank() }
        }
    }

    private fun resolveAppVersion(): String {
        return runCatching {
            // Android 13 and later use the flags-object overload; older versions use the int
            // overload.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.packageManager.getPackageInfo(appContext.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            }
            packageInfo.versionName?.takeIf { it.isNotBlank() } ?: "unknown"
        }.getOrDefault("unknown")
    }

    private fun getAppVersion(): String = appVersionLazy.value

    private fun getLanguageTag(): String {
        // The first locale in the app's configuration is used, with the JVM default as fallback.
        return appContext.resources.configuration.locales.get(0)?.toLanguageTag()
            ?: Locale.getDefault().toLanguageTag()
    }

    private fun getRegionCode(): String {
        // Only two values are produced: CN for a CN default country in any case, and GLOBAL for
        // everything else.
        return if (Locale.getDefault().country.equals("CN", ignoreCase = true)) "CN" else "GLOBAL"
    }

    private fun getCountryCode(): String {
        // An empty default country falls back to the region code, so an empty country gives
        // GLOBAL.
        return Locale.getDefault().country.takeIf { it.isNotBlank() } ?: getRegionCode()
    }

    private fun getDeviceId(): String {
        // The identifier falls back in order: the builder's identifier, then the platform
        // ANDROID_ID, then unknown; a thrown error or a blank value both move to the next source.
        return runCatching { WsUrlBuilder.getDeviceIdentifier() }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotBlank() }
            ?: "unknown"
    }

    private fun formatBodyForLog(body: String): String {
        if (body.isBlank()) {
            return ""
        }
        // The body is cut to 512 characters before masking. Group 1 keeps the quoted key and its
        // separator, so "token":"abc" becomes "token":"***".
        val cleaned = body.take(MAX_BODY_LOG_LENGTH).replace(sensitiveDataPattern) {
                match ->
            "${match.groupValues[1]}***"
        }
        return "body=$cleaned"
    }

    companion object GatewayEnvironment {
        private const val PROD_GATEWAY_URL = "https://gateway.example"
        private const val PRE_GATEWAY_URL = "https://staging-gateway.example"
        const val clientType = "app"
        const val sourceName = "ACCIO_APP"
        const val deployTarget = "app"
        const val osName = "android"
        private const val CHANNEL_PATH = "/api/channel/query"
        private const val MCP_PROXY_PATH = "/api/mcp/proxy"
        private const val MAX_BODY_LOG_LENGTH = 512
        /**
         * 5 × 60 × 1000 = 300000 ms, that is five minutes.
         */
        private const val DEFAULT_MAX_AGE_MS = 5 * 60 * 1000L
        private const val MAX_JSON_DEPTH = 64
        @Volatile
        private var gatewayResetScheduled = false
        private val lock = Any()
        private val sensitiveDataPattern =
            Regex("(?i)(\"(?:access[_-]?token|token|code|state)\"\\s*[:=]\\s*\")[^\"]*")
        private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
        /**
         * Plain requests get a 30 s read timeout; both clients are shared by all instances, so
         * they also share connection pools.
         */
        val defaultClient: HttpClient = HttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
        /**
         * The streaming client waits up to 60 s between reads, since event streams may pause
         * longer than plain replies.
         */
        val sseClient: HttpClient = HttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()

        /**
         * A configured host setting overrides the environment choice and always gets the https
         * scheme prepended.
         */
        private fun resolveBaseUrl(): String = WsUrlBuilder.gatewayHostSetting?.let { "https://$it" }
            ?: if (WsUrlBuilder.isPreEnv()) PRE_GATEWAY_URL else PROD_GATEWAY_URL

        private fun resetGatewayState() {
            synchronized(lock) {
                gatewayResetScheduled = false
            }
        }
    }
}

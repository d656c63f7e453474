/*
 * Builds WebSocket and site URLs for the remote-control and VPS gateways. Hosts come from
 * getGatewayHost and getSiteBaseUrl, which return their volatile override settings when these are
 * set and otherwise choose a pre or online host. buildWsUrl runs a URL from the server through
 * normalizeWsUrl before it appends the tokens.
 */
package unnamed

import android.os.Build

import com.galnetra.work.sdk.aichat.remote.model.DeviceOs
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.intl.android.mtop.MtopClient

import java.net.URLEncoder

object WsUrlBuilder {
    const val PRE_GATEWAY_HOST = "pre-gateway.example"
    const val GATEWAY_HOST = "gateway.example"
    const val RC_PATH = "/ws/rc/app"
    const val VPS_PATH = "/ws/vps/app"

    // Site hosts
    const val SITE_HOST = "www.site.example"
    const val AI_SITE_HOST = "www.alt-site.example"

    fun buildRcWsUrl(connectionToken: String, accessToken: String): String {
        val os = DeviceOs.ANDROID
        // URLEncoder form-encodes the model name as UTF-8, so a space becomes '+'. The tokens and
        // the app version are inserted without encoding.
        val encName = URLEncoder.encode(getDeviceModel(), "UTF-8")
        return "wss://${getGatewayHost()}$RC_PATH?connectionToken=$connectionToken" +
                "&accessToken=$accessToken&deviceName=$encName&os=${os.os}&appVersion=${getAppVersion()}"
    }

    /**
     * 规范化服务端下发的 wsUrl，并追加 connectionToken 与 accessToken。
     */
    fun buildWsUrl(
        serverWsUrl: String?,
        connectionToken: String,
        accessToken: String,
    ): String {
        val normalized = normalizeWsUrl(serverWsUrl).trimEnd('?', '&')
        val separator = if (normalized.contains('?')) "&" else "?"
        return "$normalized${separator}connectionToken=$connectionToken&accessToken=$accessToken"
    }

    fun getAppVersion(): String = SourcingBase.getInstance().runtimeContext.versionName

    fun getDeviceModel(): String = Build.MODEL ?: "unknown"

    /** Build the site base URL based on environment (pre/online) */
    fun getSiteBaseUrl(): String {
        // A non-null siteBaseUrlSetting is returned as it stands. Otherwise DomainSwitch chooses
        // the host, and isPreEnv decides whether to add the "pre-" prefix.
        siteBaseUrlSetting?.let { return it }
        val isPre = DomainSwitch.isPreEnv()
        val host = if (isPre) AI_SITE_HOST else SITE_HOST
        val prefix = if (isPreEnv()) "pre-" else ""
        return "https://$prefix$host"
    }

    fun getDeviceIdentifier(): String {
        val context = SourcingBase.getInstance().applicationContext
        return AppInfoUtils.getUtdid(context) ?: "unknown"
    }

    /** Base URL of the site when a setting names one (e.g. the workspace stand-in on this machine). */
    @Volatile
    var siteBaseUrlSetting: String? = null

    /** Host[:port] of the work gateway when a setting names one (e.g. a gateway on this machine). */
    @Volatile
    var gatewayHostSetting: String? = null

    fun getGatewayHost(): String {
        gatewayHostSetting?.let { return it }
        return if (isPreEnv()) PRE_GATEWAY_HOST else GATEWAY_HOST
    }

    fun isPreEnv(): Boolean {
        // If looking up the Mtop runtime throws, or the runtime is null, the environment counts as
        // online. A nonzero envMode means the pre environment.
        val runtime = runCatching { MtopClient.getMtopRuntime() }.getOrNull() ?: return false
        return runtime.envMode != 0
    }

    fun normalizeWsUrl(serverWsUrl: String?): String {
        val raw = serverWsUrl?.trim().orEmpty()
        if (raw.isNotEmpty()) {
            val normalized = raw.trimEnd('?', '&')
            if (!normalized.startsWith("ws://", ignoreCase = true) &&
                !normalized.startsWith("wss://", ignoreCase = true) &&
                !normalized.startsWith("http://", ignoreCase = true) &&
                !normalized.startsWith("https://", ignoreCase = true)
            ) {
                return when {
                    normalized.startsWith("//") -> "wss:$normalized"
                    normalized.startsWith("/") -> "wss://${getGatewayHost()}$normalized"
                    else -> "wss://${getGatewayHost()}/$normalized"
                }
            }
            return normalized
        }
        // Null, empty or whitespace-only input falls back to the VPS path on the gateway host.
        return "wss://${getGatewayHost()}$VPS_PATH"
    }
}

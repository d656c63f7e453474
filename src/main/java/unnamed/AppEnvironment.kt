package unnamed

import com.alibaba.android.sourcingbase.SourcingBase

/** The environment the work SDK runs in: the agent gateway host it talks to and the app's version name. */
object AppEnvironment {
    fun getHost(): String = WsUrlBuilder.getGatewayHost()

    fun getVersionName(): String = SourcingBase.getInstance().runtimeContext.versionName.orEmpty()

    /** Where the UC engine's native library was found once its feature module is installed. */
    var ucSoPath: String? = null

    /** The application context and environment mode the web container runs with (set by HybridFacade). */
    @JvmField
    var appContext: android.content.Context? = null

    @JvmField
    var envMode: String? = null

    fun getAppName(): String = SourcingBase.getInstance().runtimeContext.appTag.orEmpty()

    fun getAppVersion(): String = getVersionName()

    /** The channel id the app reports (its app tag). */
    fun getTtid(): String = SourcingBase.getInstance().runtimeContext.appTag.orEmpty()

    @JvmStatic
    fun getInstance(): AppEnvironment = this
}

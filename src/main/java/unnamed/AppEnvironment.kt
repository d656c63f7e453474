package unnamed

import com.alibaba.android.sourcingbase.SourcingBase

/** The environment the work SDK runs in: the agent gateway host it talks to and the app's version name. */
object AppEnvironment {
    fun getHost(): String = WsUrlBuilder.getGatewayHost()

    fun getVersionName(): String = SourcingBase.getInstance().runtimeContext.versionName.orEmpty()

    /** Where the UC engine's native library was found once its feature module is installed. */
    var ucSoPath: String? = null

    @JvmStatic
    fun getInstance(): AppEnvironment = this
}

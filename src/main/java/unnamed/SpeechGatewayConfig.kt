package unnamed

/**
 * 语音识别 Gateway 配置
 */
object SpeechGatewayConfig {
    /**
     * 平台 API 域名
     */
    val platformHost = "platform-api.wisprflow.ai"
    /**
     * 新加坡 Gateway 地址
     */
    const val singaporeGatewayUrl = "https://nls-gateway-singapore.aliyuncs.com/stream/v1/FlashRecognizer"
    /**
     * Gateway 地址
     */
    const val gatewayUrl = "https://nls-gateway.aliyuncs.com/stream/v1/FlashRecognizer"
    /**
     * Flash-recognition endpoint when a setting names one (e.g. a recognizer on this machine)
     */
    @Volatile
    var endpointSetting: String? = null
}

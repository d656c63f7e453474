package unnamed

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * 安全解析扫码入口 URL 中的参数。
 */
object UrlParser {

    /** 扫码入口路径，必须严格为 `/openapp`。 */
    const val OPEN_APP_PATH = "/openapp"

    /** 最大 URL 长度，超过直接拒绝。 */
    const val MAX_URL_LENGTH = 4096

    /** src 字段的最大字符长度，超过直接拒绝。 */
    const val MAX_SRC_LENGTH = 128

    /** 委托 ScanDomainWhitelist 生成候选 URL 列表。 */
    @JvmStatic
    fun parseQueryParams(rawUrl: String? = null): List<String> {
        return ScanDomainWhitelist.buildCandidateUrls(rawUrl)
    }

    /** 分割为最多两段（键与值） */
    fun splitParameter(parameter: String): List<String> = parameter.split('=', limit = 2)

    /** 安全解码 URL 编码值，失败时返回原值 */
    fun safeUrlDecode(value: String): String {
        return runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8.name()) }.getOrDefault(value)
    }

    /**
     * 从 URL 的 query 中提取并校验 src 参数值。
     */
    fun extractImageSrc(rawUrl: String?): String? {
        if (rawUrl.isNullOrBlank()) return null
        if (rawUrl.length > MAX_URL_LENGTH) return null

        // query_string：使用标准 Uri 解析器提取
        val queryString = runCatching { URI(rawUrl).rawQuery }.getOrNull() ?: return null

        return queryString.split('&')
            .asSequence()
            .map { splitParameter(it) }
            .firstOrNull { pair ->
                val key = safeUrlDecode(pair.first())
                key.equals("src", ignoreCase = true)
            }?.getOrNull(1)?.let { safeUrlDecode(it) }?.takeIf { isValidSrc(it) }
    }

    /**
     * 判断是否为扫码入口 URL。
     *
     * @param rawUrl 完整 URL 字符串
     * @param qrUrlPrefixes 扫码 URL 前缀列表
     * @return true 表示该 URL 是扫码入口
     */
    fun isQrOpenAppUrl(rawUrl: String?, qrUrlPrefixes: List<String>): Boolean {
        if (rawUrl.isNullOrBlank() || rawUrl.length > MAX_URL_LENGTH) return false

        val uri = runCatching { URI(rawUrl) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "http" && scheme != "https") return false

        val path = uri.path
        if (path != OPEN_APP_PATH) return false

        val urlHost = uri.host ?: return false
        val prefixDomains = qrUrlPrefixes.mapNotNull { extractHost(it) }
        if (urlHost.lowercase() !in prefixDomains) return false

        val src = extractImageSrc(rawUrl)
        return src != null
    }

    /** 校验 src：非空、长度不超限、不含空白或控制字符 */
    fun isValidSrc(src: String): Boolean {
        if (src.isEmpty() || src.length > MAX_SRC_LENGTH) return false
        return src.none { it.isWhitespace() || Character.isISOControl(it) }
    }

    /** 从前缀 URL 中提取 host 部分 */
    private fun extractHost(prefix: String): String? {
        return runCatching { URI(prefix).host }.getOrNull()?.lowercase()
    }
}

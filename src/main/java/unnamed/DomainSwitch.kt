package unnamed

import com.taobao.orange.OrangeConfig
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Which site domain the work module talks to: the AI domain when the remote config turns it on.
 * Gateway error codes are counted per code so a run of failures can be told apart by domain.
 */
object DomainSwitch {
    private const val NAMESPACE = "accio_remote_control"
    private const val KEY_USE_AI_DOMAIN = "use_ai_domain"

    private val errorCounts = ConcurrentHashMap<String, AtomicInteger>()

    fun useAiDomain(): Boolean =
        OrangeConfig.getInstance().getConfig(NAMESPACE, KEY_USE_AI_DOMAIN, "false").trim()
            .equals("true", ignoreCase = true)

    fun isAiDomainEnabled(): Boolean = useAiDomain()

    /** The site host pair is picked by the domain switch; see WsUrlBuilder.getSiteBaseUrl. */
    fun isPreEnv(): Boolean = useAiDomain()

    fun recordErrorCode(errorCode: String) {
        if (errorCode.isBlank()) return
        val count = errorCounts.getOrPut(errorCode) { AtomicInteger() }.incrementAndGet()
        DplLogger.logVerbose("AccioWork-DomainSwitch", "error_code=$errorCode count=$count aiDomain=${useAiDomain()}")
    }
}

/*
 * Turns an agent into avatar data only when its id is non-blank and its dynamic avatar trims to an
 * http or https URL that parses and has a host; otherwise fromAgent returns null. The header image
 * URL goes through the same check but may end up null. cacheKey joins the agent id and the main
 * file URL with a bar.
 */
package unnamed

import com.galnetra.work.runtime.vo.AgentVO
import java.net.URI

internal data class AccioWorkAgentAvatarPresentation(
    val agentId: String,
    val media: AvatarMedia,
) {
    val cacheKey: String
        get() = "$agentId|${media.fileUrl}"

    companion object {
        fun fromAgent(agent: AgentVO): AccioWorkAgentAvatarPresentation? {
            if (agent.id.isBlank()) return null
            val avatarUrl = sanitizeAvatarUrl(agent.dynamicAvatar) ?: return null
            return AccioWorkAgentAvatarPresentation(
                agentId = agent.id,
                media = AvatarMedia(
                    fileUrl = avatarUrl,
                    headerFileUrl = sanitizeAvatarUrl(agent.dynamicAvatarHeaderImg),
                ),
            )
        }

        private fun sanitizeAvatarUrl(raw: String?): String? {
            val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase() ?: return null
            if (scheme != "https" && scheme != "http") return null
            if (uri.host.isNullOrBlank()) return null
            return trimmed
        }
    }
}

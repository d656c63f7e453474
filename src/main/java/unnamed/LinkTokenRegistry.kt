/*
 * Swaps option ids for random UUID tokens held in a concurrent map; redeem hands back the option
 * id for a token issued with the same conversation and link type.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory registry of single-use tokens that stand in for option ids.
 */
object LinkTokenRegistry {
  data class Entry(
    val conversationId: String,
    val linkType: RcLinkType,
    val optionId: String
  )

  private val entries = ConcurrentHashMap<String, Entry>()

  fun issue(
    conversationId: String,
    linkType: RcLinkType,
    optionId: String?
  ): String? {
    if (conversationId.isBlank() || optionId == null || optionId.isBlank()) {
      return null
    }
    val token = UUID.randomUUID().toString()
    entries[token] = Entry(
      conversationId = conversationId,
      linkType = linkType,
      optionId = optionId
    )
    return token
  }

  fun redeem(
    token: String?,
    conversationId: String?,
    linkType: RcLinkType
  ): String? {
    if (token.isNullOrBlank() || conversationId.isNullOrBlank()) return null
    // The entry is removed before the checks, so a mismatched conversation or link type still uses
    // the token up, and only one concurrent redeem can get it.
    val entry = entries.remove(token) ?: return null
    if (entry.conversationId != conversationId || entry.linkType != linkType) {
      return null
    }
    return entry.optionId
  }
}

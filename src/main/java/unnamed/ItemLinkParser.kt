/*
 * Pulls a chat identifier out of a chat link, returning null whenever any part of the link breaks
 * its rules. parseChatId accepts production and pre hosts and yields a positive Long from
 * active1688AliId. parseIcbuAliId accepts only production hosts and yields the activeIcbuAliId
 * text, but only when no active1688AliId is present.
 */
package unnamed

import android.net.Uri

object ItemLinkParser {
  private val ALLOWED_HOSTS = setOf("www.chatapp.example", "www.chatapp-ai.example")
  private val ALLOWED_PRE_HOSTS = ALLOWED_HOSTS + setOf("pre-www.chatapp.example", "pre-www.chatapp-ai.example")

  fun parseChatId(url: String): Long? {
    val uri: Uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
    // Scheme and host must match exactly, with no case folding.
    if (uri.scheme != "https" || uri.host !in ALLOWED_PRE_HOSTS || uri.path != "/chat") {
      return null
    }
    if (uri.userInfo != null || uri.fragment != null) {
      return null
    }
    val queryNames = uri.queryParameterNames
    // The query must contain only this one name; any extra parameter rejects the link.
    if (queryNames != setOf("active1688AliId")) {
      return null
    }
    val values = uri.getQueryParameters("active1688AliId")
    if (values.size != 1) {
      return null
    }
    val value = values.single().trim()
    // Leading zeros, signs and empty values fail, so "007" is rejected while "7" passes.
    if (!value.matches(Regex("[1-9][0-9]*"))) {
      return null
    }
    val parsed = value.toLongOrNull() ?: return null
    // Values above 2^53 − 1 are rejected.
    return parsed.takeIf { it <= 9_007_199_254_740_991L }
  }

  fun parseIcbuAliId(url: String): String? {
    if (url.isBlank()) {
      return null
    }
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
    if (!"https".equals(uri.scheme, ignoreCase = true)) {
      return null
    }
    val host = uri.host?.lowercase() ?: return null
    if (host !in ALLOWED_HOSTS) {
      return null
    }
    if (uri.path != "/chat") {
      return null
    }
    if (uri.queryParameterNames.contains("active1688AliId")) {
      return null
    }
    return runCatching { uri.getQueryParameter("activeIcbuAliId") }.getOrNull()?.trim().orEmpty().ifEmpty { null }
  }
}

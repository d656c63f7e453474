package com.galnetra.work.sdk.aichat.remote.model

/**
 * Minimum PC client versions for optional request features, checked against
 * the connected PC client's version.
 */
object PcCapability {
  const val MIN_MESSAGE_LIST_REQUEST_STATE: String = "0.34.0"

  /** Minimum PC client version for the field-completion request behavior. */
  const val MIN_FIELD_COMPLETION_VERSION: String = "0.31.6"

  /** Minimum PC client version for WebSocket gap pulling. */
  const val MIN_WS_GAP_PULL_VERSION: String = "0.32.14"

  fun supportsMessageListRequestState(linkType: RcLinkType, version: String?): Boolean =
    compareVersions(version, MIN_MESSAGE_LIST_REQUEST_STATE) >= 0

  fun supportsFieldCompletion(linkType: RcLinkType, version: String?): Boolean =
    compareVersions(version, MIN_FIELD_COMPLETION_VERSION) >= 0

  fun supportsWsGapPull(linkType: RcLinkType, version: String?): Boolean =
    compareVersions(version, MIN_WS_GAP_PULL_VERSION) >= 0

  /**
   * Returns -1, 0 or 1. A null or unparsable actual version counts as older, and an unparsable
   * required version counts as met. Missing parts count as zero, so "1.2" equals "1.2.0".
   */
  fun compareVersions(actual: String?, required: String): Int {
    val actualParts = actual?.let(::parse) ?: return -1
    val requiredParts = parse(required) ?: return 1
    val maxSize = maxOf(actualParts.size, requiredParts.size)
    for (index in 0 until maxSize) {
      val a = actualParts.getOrElse(index) { 0 }
      val b = requiredParts.getOrElse(index) { 0 }
      if (a != b) return if (a > b) 1 else -1
    }
    return 0
  }

  /**
   * Example: "v0.32.14-beta" gives [0, 32, 14], and "abc" gives null.
   */
  private fun parse(version: String): List<Int>? {
    val normalized = version.trim().removePrefix("v").removePrefix("V")
    if (normalized.isEmpty()) return null
    val parts = ArrayList<Int>()
    for (part in normalized.split('.')) {
      val digits = part.takeWhile(Char::isDigit)
      if (digits.isEmpty()) break
      // A part too large for Int ends parsing, and the parts before it are kept.
      parts.add(digits.toIntOrNull() ?: break)
      if (digits.length != part.length) break // stop at pre-release/build metadata
    }
    return parts.takeIf { it.isNotEmpty() }
  }
}

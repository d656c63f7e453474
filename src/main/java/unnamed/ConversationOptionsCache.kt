package unnamed

import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOptionsCatalog
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.alibaba.fastjson.JSON
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONObject

/**
 * In-memory cache for per-agent conversation options.
 *
 * Keys include the account key and the current language.
 * Structure: `linkType|targetId|accountKey|language|agentId`. A separate account-only index
 * serves lookups without a target; target digests update both indexes.
 */
object ConversationOptionsCache {
  private const val LOG_TAG = "AWConvOptions"

  /** Target-level index: `linkType|targetId|accountKey|language|agentId` -> catalog. */
  private val targetOptions = ConcurrentHashMap<String, AccioWorkConversationOptionsCatalog>()

  /** Account-level lookup index; target digests update it too. */
  private val accountOptions = ConcurrentHashMap<String, AccioWorkConversationOptionsCatalog>()

  /**
   * replay = 1 gives new collectors the latest signal. With DROP_OLDEST, tryEmit never fails, so
   * bursts collapse into one pending signal.
   */
  private val mutableUpdates = MutableSharedFlow<UnitValue>(
    replay = 1,
    extraBufferCapacity = 1,
    onBufferOverflow = BufferOverflow.DROP_OLDEST
  )

  val updates: SharedFlow<UnitValue> = mutableUpdates

  /**
   * Convenience API: look up [agentId]'s conversation options under [linkType] / [targetId].
   * Uses the target-level digest when [targetId] is set, otherwise the account index.
   */
  fun getOptions(
    agentId: String,
    linkType: RcLinkType,
    targetId: String?
  ): AccioWorkConversationOptionsCatalog? {
    if (!targetId.isNullOrBlank()) {
      return getOptionsForTarget(agentId, linkType, targetId)
    }

    val accountKey = getAccountKey()
    val language = LanguageManager.currentLanguage()
    if (agentId.isBlank() || accountKey.isBlank() || language.isBlank()) return null
    val result = accountOptions[buildAccountKey(linkType, agentId, accountKey, language)] ?: return null
    // A catalog still waiting on its region reads as absent.
    if (result.regionPending) return null
    return result
  }

  fun getOptionsForTarget(
    agentId: String,
    linkType: RcLinkType,
    targetId: String?
  ): AccioWorkConversationOptionsCatalog? {
    return lookupTargetOptions(agentId, linkType, targetId, getAccountKey(), LanguageManager.currentLanguage())
  }

  /** Target-level lookup for an explicit [accountKey] / [language]; pending catalogs are skipped. */
  fun lookupTargetOptions(
    agentId: String,
    linkType: RcLinkType,
    targetId: String?,
    accountKey: String,
    language: String
  ): AccioWorkConversationOptionsCatalog? {
    if (agentId.isBlank() || accountKey.isBlank() || language.isBlank()) return null
    val safeTargetId = targetId?.takeIf { it.isNotBlank() } ?: return null
    val result = targetOptions[buildTargetKey(linkType, safeTargetId, agentId, accountKey, language)] ?: return null
    if (result.regionPending) return null
    return result
  }

  /** Drop all in-memory caches. */
  fun clear() {
    targetOptions.clear()
    accountOptions.clear()
    // Always emits, even when both maps were already empty.
    mutableUpdates.tryEmit(UnitValue)
  }

  private fun getAccountKey(): String {
    // A missing or whitespace-only record id gives "", which every lookup and store treats as no
    // account.
    val record = AccountSession.getInstance().currentAccountId().orEmpty().trim().takeIf { it.isNotEmpty() } ?: return ""
    return FeatureCacheKey.forDevice(record).accountKey
  }

  private fun buildTargetKey(
    linkType: RcLinkType,
    targetId: String,
    agentId: String,
    accountKey: String,
    language: String
  ): String = "${linkType.name}|$targetId|$accountKey|$language|$agentId"

  private fun buildAccountKey(
    linkType: RcLinkType,
    agentId: String,
    accountKey: String,
    language: String
  ): String = "${linkType.name}|$accountKey|$language|$agentId"

  /** Read `conversationOptionsDigest` from any supported payload shape. */
  fun extractDigest(result: Any?): Any? {
    return when (result) {
      is JSONObject -> result.opt("conversationOptionsDigest")
      is com.alibaba.fastjson.JSONObject -> result["conversationOptionsDigest"]?.let {
        // The value is converted to an org.json object by a JSON round-trip; a value that is not a
        // JSON object yields null.
        runCatching { JSONObject(JSON.toJSONString(it)) }.getOrNull()
      }

      is Map<*, *> -> result["conversationOptionsDigest"]?.let {
        runCatching { JSONObject(JSON.toJSONString(it)) }.getOrNull()
      }

      is String -> runCatching {
        val obj = JSONObject(result)
        obj.opt("conversationOptionsDigest")
      }.getOrNull()

      else -> null
    }
  }

  /** Drop cached options for [targetId] and the matching account index; emits only if something was removed. */
  fun invalidateTarget(
    linkType: RcLinkType,
    targetId: String,
    accountKey: String,
    language: String
  ) {
    if (targetId.isBlank() || accountKey.isBlank() || language.isBlank()) return
    val targetPrefix = "${linkType.name}|$targetId|$accountKey|$language|"
    val accountPrefix = "${linkType.name}|$accountKey|$language|"
    val targetRemoved = targetOptions.keys.removeAll { key -> key.startsWith(targetPrefix) }
    // This clears the whole account index for this link type, account and language, including
    // agents that came from other targets or display digests.
    val accountRemoved = accountOptions.keys.removeAll { key -> key.startsWith(accountPrefix) }
    if (targetRemoved || accountRemoved) {
      mutableUpdates.tryEmit(UnitValue)
    }
  }

  /** Replace the account-level entries for [linkType] / [accountKey] / [language] with [parsed]. */
  private fun storeAccountOptions(
    parsed: Map<String, AccioWorkConversationOptionsCatalog>,
    linkType: RcLinkType,
    accountKey: String,
    language: String
  ) {
    val accountPrefix = "${linkType.name}|$accountKey|$language|"
    // Only agents missing from the new digest are removed, and the rest are overwritten in place,
    // so kept agents never briefly vanish.
    accountOptions.keys.removeAll { key ->
      key.startsWith(accountPrefix) && !parsed.containsKey(key.removePrefix(accountPrefix))
    }
    parsed.forEach { (agentId, catalog) ->
      accountOptions[buildAccountKey(linkType, agentId, accountKey, language)] = catalog
    }
  }

  /**
   * A payload without a digest leaves the stored options as they are; collectors are told to
   * re-read when options are held for [targetId].
   */
  fun notifyIfChanged(linkType: RcLinkType, targetId: String, accountKey: String, language: String) {
    val targetPrefix = "${linkType.name}|$targetId|$accountKey|$language|"
    if (targetOptions.keys.any { it.startsWith(targetPrefix) }) mutableUpdates.tryEmit(UnitValue)
  }

  /** Store the parsed digest of [raw] for [targetId] and refresh the account index. */
  fun storeTargetOptions(
    raw: Any?,
    linkType: RcLinkType,
    targetId: String,
    accountKey: String,
    language: String
  ) {
    if (targetId.isBlank() || accountKey.isBlank() || language.isBlank()) return
    val parsed = AccioWorkConversationOptionsCatalog.parseMap(raw)
    val targetPrefix = "${linkType.name}|$targetId|$accountKey|$language|"
    targetOptions.keys.removeAll { key ->
      key.startsWith(targetPrefix) && !parsed.containsKey(key.removePrefix(targetPrefix))
    }
    parsed.forEach { (agentId, catalog) ->
      targetOptions[buildTargetKey(linkType, targetId, agentId, accountKey, language)] = catalog
    }
    // Each target store also replaces the account index, so lookups without a target see the most
    // recently stored digest.
    storeAccountOptions(parsed, linkType, accountKey, language)
    mutableUpdates.tryEmit(UnitValue)
    DplLogger.logInfo(
      LOG_TAG,
      "[AW_EXHIBITION] catalog digest stored linkType=$linkType agents=${parsed.size} options=${parsed.values.sumOf { it.options.size }}"
    )
  }

  fun storeDisplayDigest(
    raw: Any?,
    linkType: RcLinkType,
    accountKey: String,
    language: String
  ) {
    // This digest has no target, so only the account index changes.
    if (accountKey.isBlank() || language.isBlank()) return
    val parsed = AccioWorkConversationOptionsCatalog.parseMap(raw)
    storeAccountOptions(parsed, linkType, accountKey, language)
    mutableUpdates.tryEmit(UnitValue)
    DplLogger.logInfo(
      LOG_TAG,
      "[AW_EXHIBITION] display digest stored linkType=$linkType agents=${parsed.size}"
    )
  }
}

/*
 * Picks a store key, first from the device manufacturer and brand strings, otherwise from a
 * channel string. That channel comes from a stored preference or, when that is empty, from the
 * runtime context's metaChannel. Read failures in either source are caught, and unmatched input
 * yields null.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.alibaba.android.sourcingbase.SourcingBase
import java.util.Locale

/**
 * CN channel (meta) 到 store 的简单映射。
 * - 优先使用预存渠道（SP）
 * - 其次使用 SourcingBase 提供的 metaChannel
 */
object CnChannelMapper {
    private const val TAG = "CnChannelMapper"
    private const val SP_KEY_CHANNEL = "_sp_key_channel"
    private const val CHANNEL_HUAWEI = "huawei"
    private const val CHANNEL_XIAOMI = "xiaomi"
    private const val CHANNEL_OPPO = "oppo"
    private const val CHANNEL_VIVO = "vivo"
    private const val CHANNEL_TENCENT = "tencent"
    private const val CHANNEL_HONOR = "honor"
    private const val CHANNEL_DOUYIN = "douyin"

    /**
     * Exact lookup table keyed by id strings; it is consulted before any substring rule.
     */
    private val APP_ID_TO_CHANNEL: Map<String, String> = mapOf(
        "10000007234959200" to CHANNEL_HUAWEI,
        "10000007134959200" to CHANNEL_XIAOMI,
        "10000006834959200" to CHANNEL_VIVO,
        "10000006934959200" to CHANNEL_OPPO,
        "10000007034959200" to CHANNEL_HONOR,
        "10000007434959200" to CHANNEL_DOUYIN,
        "10000007334959200" to CHANNEL_TENCENT
    )

    @JvmStatic
    fun normalizeChannel(rawChannel: String?): String? {
        // Null and empty input both return null before any lowercasing.
        if (TextUtils.isEmpty(rawChannel)) return null
        // Locale.ROOT keeps lowercasing independent of the device locale, so keys in the table and
        // substrings still match.
        val channel = rawChannel!!.trim().lowercase(Locale.ROOT)

        APP_ID_TO_CHANNEL[channel]
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it }

        // Order matters because the first matching rule wins, so a channel containing two known
        // substrings resolves to the earlier one. The "hw" and "qq" checks are plain substrings,
        // so any channel containing them maps there; "mi" alone must match exactly.
        if (channel.contains("honor")) return CHANNEL_HONOR
        if (channel.contains("huawei") || channel.contains("hw")) return CHANNEL_HUAWEI
        if (channel.contains("xiaomi") || channel.contains("miui") || channel == "mi" || channel.contains("_mi_")) return CHANNEL_XIAOMI
        if (channel.contains("oppo")) return CHANNEL_OPPO
        if (channel.contains("vivo")) return CHANNEL_VIVO
        if (channel.contains("douyin")) return CHANNEL_DOUYIN
        if (channel.contains("tencent") || channel.contains("yyb") || channel.contains("myapp") || channel.contains("qq")) return CHANNEL_TENCENT
        return null
    }

    @JvmStatic
    fun resolveChannel(context: Context?): String? {
        // A failing preference read becomes null instead of propagating.
        var channel = runCatching {
            if (context != null) {
                PreferenceHelper.getString2(context, SP_KEY_CHANNEL)
            } else {
                null
            }
        }.getOrNull()
        // The fallback runs only when the preference gave null or empty. A successful read
        // replaces channel even with null.
        if (TextUtils.isEmpty(channel)) {
            runCatching {
                SourcingBase.getInstance().runtimeContext.metaChannel
            }.onSuccess { channel = it }
        }
        Logger5.log(TAG, "resolveChannel=$channel")
        return channel
    }

    @JvmStatic
    fun resolveTargetStore(context: Context?): String? {
        // The device maker takes priority, so a matching manufacturer or brand ignores any stored
        // or meta channel.
        val brandStore = resolveBrandStore()
        if (brandStore != null) {
            Logger5.log(TAG, "resolveTargetStore byBrand=$brandStore")
            return brandStore
        }
        val channelStore = normalizeChannel(resolveChannel(context))
        Logger5.log(TAG, "resolveTargetStore byChannel=$channelStore")
        return channelStore
    }

    private fun resolveBrandStore(): String? {
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val brand = Build.BRAND.orEmpty()
        // Joining manufacturer and brand with a space lets a match in either field count.
        val raw = "$manufacturer $brand".lowercase(Locale.ROOT)
        if (raw.contains("honor")) return CHANNEL_HONOR
        if (raw.contains("huawei")) return CHANNEL_HUAWEI
        if (raw.contains("xiaomi") || raw.contains("redmi") || raw.contains("poco") || raw.contains("blackshark")) {
            return CHANNEL_XIAOMI
        }
        if (raw.contains("oppo") || raw.contains("realme") || raw.contains("oneplus")) return CHANNEL_OPPO
        if (raw.contains("vivo") || raw.contains("iqoo")) return CHANNEL_VIVO
        return null
    }
}

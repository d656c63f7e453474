package unnamed

import java.util.Locale

internal object TradeshowSourceParser {

    const val TRADESHOW_SOURCE = "f_tradeshow"
    const val UNKNOWN = "unknown"

    /**
     * Extract channel from tradeshow source.
     * "f_tradeshow_acc_copilot" → "ACC"
     * "f_tradeshow_aws_copilot" → "AWS"
     * Other formats or null → "unknown"
     */
    fun extractChannel(src: String?): String {
        // Null or blank input gives "unknown". Trimming and lowercasing let "
        // F_Tradeshow_ACC_Copilot " yield "ACC".
        val normalized = normalize(src) ?: return UNKNOWN
        val parts = normalized.split("_")
        // Only parts[2] and parts[3] are read and the prefix is not checked here, so
        // "f_tradeshow_acc_copilot_x" still yields "ACC".
        if (parts.size < 4) return UNKNOWN
        if (parts[3] != "copilot") return UNKNOWN
        val channel = parts[2]
        return if (channel.isEmpty()) UNKNOWN else channel.uppercase(Locale.ROOT)
    }

    /**
     * Match tradeshow source.
     * "f_tradeshow_acc_copilot" → "f_tradeshow"
     * "f_tradeshow_aws_copilot" → "f_tradeshow"
     * Other values → null
     */
    fun matchTradeshow(src: String?): String? {
        val normalized = normalize(src) ?: return null
        // This is a plain prefix test after normalizing, so any text starting with "f_tradeshow"
        // matches.
        return if (normalized.startsWith(TRADESHOW_SOURCE)) TRADESHOW_SOURCE else null
    }

    private fun normalize(value: String?): String? {
        val text = value?.trim().orEmpty()
        if (text.isEmpty()) return null
        return text.lowercase(Locale.ROOT)
    }
}

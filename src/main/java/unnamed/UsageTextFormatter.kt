/*
 * Turns raw billing values into display text: signed amounts, localized integers and dates, and
 * labels for models and usage scenes. Timestamps may arrive in seconds or milliseconds, and
 * positive values below 10^10 are multiplied by 1000. formatLocalDate uses a localized pattern
 * cached for the current device locale. formatDateTime uses one fixed US pattern created on first
 * use. buildSubtitle joins the date-time and model label with a separator and drops either part
 * when it is "-".
 */
package unnamed

import android.content.Context

import androidx.core.os.ConfigurationCompat

import com.galnetra.android.app.R

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Date
import java.util.Locale

/**
 * Handles formatting of usage-related text.
 */
class UsageTextFormatter(private val context: Context) {
    
    // Per-locale date formatter cache and a lazily created date-time formatter
    private var cachedLocale: Locale? = null
    private var cachedDateFormat: java.text.SimpleDateFormat? = null

    private val lazyDateFormat = kotlin.lazy {
        createDateTimeFormat()
    }

    private fun createDateTimeFormat(): java.text.SimpleDateFormat {
        return java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    }
    
    /**
     * The sign is always minus, because normalizeNumber first strips any plus or minus signs. If
     * "+3.50" parses, it becomes "-3.5".
     */
    fun formatNegativeAmount(raw: String?): String {
        return "-${normalizeNumber(raw)}"
    }

    fun formatInteger(value: Int): String {
        return NumberFormat.getIntegerInstance(getLocale()).format(value)
    }

    fun formatLocalDate(rawValue: Long): String? {
        // Values below 10^10 are treated as seconds and converted to milliseconds
        val rawSeconds = if (rawValue > 0L && rawValue < 10_000_000_000L) rawValue * 1000L else rawValue
        // Zero or negative input returns null. For example, 1700000000 is scaled to 1700000000000
        // milliseconds before formatting.
        if (rawSeconds <= 0L) return null

        // Rebuild the formatter only when the locale changes
        val currentLocale = getLocale()
        if (cachedLocale != currentLocale) {
            cachedDateFormat = java.text.SimpleDateFormat(
                android.text.format.DateFormat.getBestDateTimePattern(currentLocale, "yMMMd"),
                currentLocale
            )
            cachedLocale = currentLocale
        }

        // The assertion holds because cachedLocale starts null and getLocale never returns null,
        // so the first call always builds the formatter.
        return cachedDateFormat!!.format(Date(rawSeconds))
    }

    fun formatDateTime(raw: Long): String {
        // Non-positive input gives "-" rather than null, and buildSubtitle drops that placeholder.
        if (raw <= 0L) return "-"
        val millis = if (raw < 10_000_000_000L) raw * 1000 else raw

        return getDateTimeFormat().format(Date(millis))
    }

    // Helper to get locale safely
    private fun getLocale(): Locale {
        val locales = ConfigurationCompat.getLocales(context.resources.configuration)
        // Uses the first configured locale and falls back to the JVM default when the list is
        // empty.
        return locales.get(0) ?: Locale.getDefault()
    }

    private fun getDateTimeFormat(): java.text.SimpleDateFormat {
         return lazyDateFormat.value
    }

    fun getUsageModelLabel(modelName: String?): String {
        val normalized = modelName.orEmpty()
        if (normalized.isEmpty()) return "-"

        // English names match ignoring case, and the Chinese names match exactly. Any other name
        // is shown unchanged.
        return when (normalized.lowercase()) {
            "ultimate", "极致" -> context.getString(R.string.subscription_usage_model_ultimate)
            "professional", "专业" -> context.getString(R.string.subscription_usage_model_professional)
            "standard", "标准" -> context.getString(R.string.subscription_usage_model_standard)
            else -> normalized
        }
    }

    fun formatPositiveAmount(raw: String?): String? {
        val value = raw?.trim()?.let { StringNumberUtils.parseBigDecimalOrNull(it) }
        // Blank, unparseable, zero or negative input returns null, so only positive amounts get a
        // plus sign. For example, " 2.00 " gives "+2".
        if (value == null || value <= BigDecimal.ZERO) {
            return null
        }
        return "+${normalizeNumber(raw)}"
    }

    fun formatRefund(refund: String): String {
        return "${context.getString(R.string.subscription_usage_refund)} $refund"
    }

    fun getUseSceneLabel(useScene: String?): String {
        // A null scene or an empty one gives "-". Any other unknown scene is shown as its raw
        // text.
        return when (useScene?.uppercase()) {
            "INQUIRY" -> context.getString(R.string.subscription_usage_scene_inquiry)
            "PHOENIX_TASK" -> context.getString(R.string.subscription_usage_scene_phoenix_task)
            "AGENT" -> context.getString(R.string.subscription_usage_scene_agent)
            else -> useScene.orEmpty().ifEmpty { "-" }
        }
    }

    fun buildSubtitle(billDate: Long, modelName: String?): String {
        val timeText = formatDateTime(billDate)
        val modelText = getUsageModelLabel(modelName)
        return buildList {
            if (timeText.isNotEmpty() && timeText != "-") add(timeText)
            if (modelText.isNotEmpty() && modelText != "-") add(modelText)
        }.joinToString("  |  ")
    }

    private fun normalizeNumber(raw: String?): String {
        // Sign characters are stripped from both ends so callers can add their own sign.
        // Unparseable text is returned as it is, and empty text becomes "0".
        val text = raw.orEmpty().trim().trim('+', '-')
        val value = StringNumberUtils.parseBigDecimalOrNull(text)
            ?: return if (text.isEmpty()) {
                "0"
            } else {
                text
            }
        // stripTrailingZeros can produce a form like 1E+2 from 100. toPlainString prints it back
        // as "100".
        return value.stripTrailingZeros().toPlainString()
    }
}

/*
 * Turns a date bucket into a display label. The three fixed buckets return strings supplied by the
 * caller, and a day bucket is formatted from its start timestamp using a pattern chosen by locale
 * language.
 */
package unnamed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object RelativeDateFormatter {

    fun formatBucket(
        bucket: DateBucket,
        locale: Locale,
        todayLabel: String,
        yesterdayLabel: String,
        olderLabel: String,
    ): String = when (bucket) {
        DateBucket.Today -> todayLabel
        DateBucket.Yesterday -> yesterdayLabel
        DateBucket.Older -> olderLabel
        is DateBucket.DayBucket -> formatDay(bucket.dayStartTs, locale)
    }

    fun formatDay(dayStartMs: Long, locale: Locale): String {
        val pattern = when (locale.language) {
            Locale.CHINESE.language,
            Locale.JAPANESE.language -> "M月d日"
            Locale.KOREAN.language -> "M월 d일"
            else -> "MMM d"
        }
        // A new formatter is made on each call and uses the default time zone, so no formatter
        // state is shared between calls.
        return SimpleDateFormat(pattern, locale).format(Date(dayStartMs))
    }
}

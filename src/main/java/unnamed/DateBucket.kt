/*
 * Sorts a timestamp into a local-calendar group: today, yesterday, each of the five days before
 * that, or older. fromTimestamp compares local midnights taken from Calendar. fromKey turns a
 * stored key back into a bucket measured against the current day, so the same key can land in a
 * different group once midnight passes. A lower order means newer, and Older sorts last.
 */
package unnamed

import java.util.Calendar

/**
 * 日期桶类型
 */
sealed class DateBucket(
    val order: Int,
    val key: String
) {
    /** 今天 */
    object Today : DateBucket(0, "today")

    /** 昨天 */
    object Yesterday : DateBucket(1, "yesterday")

    /** 具体日期（2-6天前） */
    class DayBucket(
        order: Int,
        key: String,
        val dayStartTs: Long
    ) : DateBucket(order, key)

    /** 7天前 */
    object Older : DateBucket(Int.MAX_VALUE, "older")

    companion object {
        /**
         * 根据时间戳计算日期桶
         */
        fun fromTimestamp(timestamp: Long): DateBucket {
            // Zero or negative timestamps are treated as unknown and go to Older.
            if (timestamp <= 0) return Older

            val todayStart = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val todayStartMs = todayStart.timeInMillis

            return when {
                // Anything from today's midnight onward, including future times, counts as Today.
                timestamp >= todayStartMs -> Today
                else -> {
                    val dayStart = Calendar.getInstance().apply {
                        timeInMillis = timestamp
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }
                    // Counts days between the two local midnights, rounding the span to whole days.
                    // Example: 15:00 three days ago gives 72 h, so daysAgo is 3 and the result is
                    // DayBucket order 4 with key "date:" plus that midnight in ms.
                    val daysAgo = Math.round((todayStartMs - dayStart.timeInMillis) / (24.0 * 60 * 60 * 1000)).toInt()
                    when {
                        daysAgo == 1 -> Yesterday
                        // Orders here run from 3 to 7, so order 2 is never produced. Each day gets
                        // its own key carrying its midnight in milliseconds.
                        daysAgo in 2..6 -> DayBucket(daysAgo + 1, "date:${dayStart.timeInMillis}", dayStart.timeInMillis)
                        else -> Older
                    }
                }
            }
        }

        /**
         * 根据 key 获取 DateBucket
         */
        fun fromKey(key: String): DateBucket = when {
            key == Today.key -> Today
            key == Yesterday.key -> Yesterday
            key == Older.key -> Older
            else -> {
                // A key that matches none of the fixed keys and has no number after the date:
                // prefix falls back to Older.
                val ts = key.removePrefix("date:").toLongOrNull() ?: return Older
                val todayStart = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                val dayStart = Calendar.getInstance().apply {
                    timeInMillis = ts
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                val daysAgo = Math.round((todayStart.timeInMillis - dayStart.timeInMillis) / (24.0 * 60 * 60 * 1000)).toInt()
                // Unlike fromTimestamp, a dated key whose day is now today or yesterday gives
                // Older, not Today or Yesterday.
                if (daysAgo in 2..6) {
                    DayBucket(daysAgo + 1, "date:${dayStart.timeInMillis}", dayStart.timeInMillis)
                } else {
                    Older
                }
            }
        }
    }
}

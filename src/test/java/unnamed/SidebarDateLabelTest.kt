/*
 * Checks the sidebar date headings. A timestamp is bucketed with DateBucket.fromTimestamp, then
 * the bucket is formatted by RelativeDateFormatter with the today, yesterday and earlier labels
 * passed in. Expected strings are built from the same Calendar, so they follow the machine's time
 * zone and current month.
 */
package unnamed

import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

/** The sidebar's date headings: today/yesterday/older by label, two to six days back by month and day. */
class SidebarDateLabelTest {

    private fun label(ts: Long, locale: Locale) =
        RelativeDateFormatter.formatBucket(DateBucket.fromTimestamp(ts), locale, "Today", "Yesterday", "Earlier")

    @Test
    fun bucketsTurnIntoHeadings() {
        // Three days back at 15:00 lies in the two-to-six-day range whatever the current hour. US
        // gives the short month name and the day. Chinese gives the zero-based MONTH plus one, 月,
        // the day, then 日.
        val threeDaysAgo = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, -3); set(Calendar.HOUR_OF_DAY, 15)
        }
        val month = threeDaysAgo.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US)
        assertEquals("$month ${threeDaysAgo.get(Calendar.DAY_OF_MONTH)}", label(threeDaysAgo.timeInMillis, Locale.US))
        assertEquals("${threeDaysAgo.get(Calendar.MONTH) + 1}月${threeDaysAgo.get(Calendar.DAY_OF_MONTH)}日",
            label(threeDaysAgo.timeInMillis, Locale.CHINESE))
        assertEquals("Today", label(System.currentTimeMillis(), Locale.US))
        // Epoch 0 is long past, so it falls to Earlier.
        assertEquals("Earlier", label(0L, Locale.US))
    }
}

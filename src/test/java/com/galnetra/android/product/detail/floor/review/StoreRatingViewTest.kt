/*
 * Builds a StoreRatingView under Robolectric and refreshes it with an overall rate and two scored
 * aspects. It then reads back the rate text, one row per aspect, and each row's score text and
 * bar. A last refresh with a null list must leave no rows.
 */
package com.galnetra.android.product.detail.floor.review

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.galnetra.android.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.LatitudeScore

/** Store reviews: each rated aspect becomes a row whose bar follows its score ("4.5" fills 45); an unreadable score shows as sent with an empty bar. */
@RunWith(RobolectricTestRunner::class)
class StoreRatingViewTest {
    @Test
    fun rowsFollowTheScoresAndAnUnreadableScoreLeavesTheBarEmpty() {
        val view = StoreRatingView(RuntimeEnvironment.getApplication())
        view.refresh("4.6", listOf(LatitudeScore("Delivery", "4.5"), LatitudeScore("Service", "n/a")))

        val rows = view.findViewById<LinearLayout>(R.id.content_container)
        assertEquals("4.6", view.findViewById<TextView>(R.id.tv_rate).text.toString())
        assertEquals(2, rows.childCount)
        // The bar shows ten times the score, so 4.5 fills 45.
        assertEquals(45, rows.getChildAt(0).findViewById<ProgressBar>(R.id.score_progress).progress)
        assertEquals("n/a", rows.getChildAt(1).findViewById<TextView>(R.id.tv_score).text.toString())
        assertEquals(0, rows.getChildAt(1).findViewById<ProgressBar>(R.id.score_progress).progress)

        view.refresh("4.6", null)
        // rows still holds the container found before, so this passes only if refresh empties that
        // same container.
        assertEquals(0, rows.childCount)
    }
}

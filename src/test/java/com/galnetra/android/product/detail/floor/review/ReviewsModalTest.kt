/*
 * Checks the review floor's sheet. The test builds a ReviewFloor with one product review and two
 * store reviews, puts it in the activity's FloorViewModel, binds it through a ReviewFloorAdapter
 * holder and taps the header; after advancing the paused looper it reads the review texts shown in
 * the "reviews" sheet. It then dispatches a real touch on the store tab's label through the
 * dialog's window and expects the two store reviews instead.
 */
package com.galnetra.android.product.detail.floor.review

import android.alibaba.support.analytics.PageTrackInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import java.time.Duration
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.galnetra.android.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.FloorContext
import unnamed.FloorViewModel
import unnamed.ProductReviews
import unnamed.ReviewCardModel
import unnamed.ReviewFloor
import unnamed.ReviewFloorAdapter
import unnamed.StoreReviews

/** J082: the review floor's header opens the reviews sheet; each tab's reviews are laid out with their texts shown. */
@RunWith(RobolectricTestRunner::class)
class ReviewsModalTest {

    /**
     * A card with the given text and a rating of "5"; other fields keep their defaults.
     */
    private fun review(text: String) = ReviewCardModel().apply { content = text; rating = "5" }

    /** The texts of the review cards that are visible and laid out at a size. */
    private fun shownReviews(view: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // isShown needs the view and every ancestor visible, and a nonzero width and height
            // skip cards that exist but were never laid out, so only the open tab's reviews count.
            if (v.id == R.id.tv_review_content && v is TextView && v.isShown && v.width > 0 && v.height > 0) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }

    @Test
    fun bothTabsShowTheirReviewTexts() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setTheme(R.style.Theme_AppCompat_Light)
        val floor = ReviewFloor(
            "reviews", title = "Reviews",
            productReviews = ProductReviews().apply { totalCount = 1; reviews = listOf(review("Sturdy and well packed")) },
            storeReviews = StoreReviews().apply { totalCount = 2; reviews = listOf(review("Fast replies"), review("Shipped on time")) },
        )
        ViewModelProvider(activity).get(FloorViewModel::class.java).setFloorModels(listOf(floor))
        @Suppress("UNCHECKED_CAST")
        val holder = ReviewFloorAdapter(FloorContext(productId = "p1"))
            .createViewHolder(activity, FrameLayout(activity), PageTrackInfo("productDetail")) as unnamed.BindableViewHolder<ReviewFloor>
        holder.bind(floor)
        holder.itemView.findViewById<View>(R.id.layout_header).performClick()
        // idleFor advances the looper clock by 100 ms as well as running due tasks, so work
        // delayed within that window also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        val sheet = activity.supportFragmentManager.findFragmentByTag("reviews") as DialogFragment
        val root = sheet.requireView()
        assertEquals(listOf("Sturdy and well packed"), shownReviews(root))
        // a finger on the store tab's label switches the list
        val label = root.findViewById<View>(R.id.tv_store_reviews)
        // The touch goes to the decor view, whose coordinates are window-relative, so the label's
        // window location plus half its size gives its centre.
        val at = IntArray(2).also { label.getLocationInWindow(it) }
        // DOWN then UP at the same point is a tap through the real touch path, unlike
        // performClick.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // obtain takes down time, event time, action, x, y and meta state; both times are 0
            // for this synthetic tap.
            sheet.dialog!!.window!!.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + label.width / 2f, at[1] + label.height / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("Fast replies", "Shipped on time"), shownReviews(root))
    }
}

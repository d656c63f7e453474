/*
 * Builds the product gallery's view holder through ProductInfoHolderFactory inside a plain
 * AppCompat activity, binds a model with a video URL and clicks through its views. find searches
 * the view tree for the first view its predicate accepts, which is how both tests reach the click
 * overlay and the play button. One test checks that tapping the overlay starts
 * VideoFullScreenActivity. The other checks that an inline play hides the play button and that
 * opening full screen shows it again.
 */
package com.galnetra.android.product.detail.video

import android.alibaba.support.analytics.PageTrackInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.galnetra.android.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.FloorContext
import unnamed.ProductDetailModel
import unnamed.ProductGalleryViewHolder
import unnamed.ProductInfoHolderFactory

/** J083: tapping the video of a product's gallery opens it full screen (its playing: VideoFullScreenPlayTest). */
@RunWith(RobolectricTestRunner::class)
class VideoFullScreenTest {

    /**
     * Tests the view itself, then each child in order, so the first hit in pre-order wins; returns
     * null when nothing matches.
     */
    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    @Test
    fun galleryVideoOpensFullScreen() {
        val url = "https://video.example/p1.mp4"
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Set before the holder inflates, so the AppCompat widgets in its layout find an AppCompat
        // theme.
        activity.setTheme(R.style.Theme_AppCompat_Light)
        val holder = ProductInfoHolderFactory(FloorContext(productId = "p1"))
            .createViewHolder(activity, FrameLayout(activity), PageTrackInfo("productDetail")) as ProductGalleryViewHolder
        activity.setContentView(holder.itemView)
        holder.bind(ProductDetailModel("p1", productVideo = url))
        // Runs what binding posted to the main looper before the views are searched.
        shadowOf(Looper.getMainLooper()).idle()

        find(holder.itemView) { it.id == R.id.video_click_overlay }!!.performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(VideoFullScreenActivity::class.java.name, intent.component!!.className)
    }

    @Test
    fun inlineVideoPausedForFullScreenShowsItsPlayButtonAgain() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.Theme_AppCompat_Light)
        val holder = ProductInfoHolderFactory(FloorContext(productId = "p1"))
            .createViewHolder(activity, FrameLayout(activity), PageTrackInfo("productDetail")) as ProductGalleryViewHolder
        activity.setContentView(holder.itemView)
        holder.bind(ProductDetailModel("p1", productVideo = "https://video.example/p1.mp4"))
        shadowOf(Looper.getMainLooper()).idle()

        // played inline, then opened full screen: the inline player pauses and offers play again
        val play = find(holder.itemView) { it.id == R.id.iv_play_button }!!
        play.performClick()
        assertEquals(View.GONE, play.visibility)
        find(holder.itemView) { it.id == R.id.video_click_overlay }!!.performClick()
        // The visibility is read only after the main looper has run what the overlay click posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, play.visibility)
    }
}

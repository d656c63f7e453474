/*
 * Loads a drawable resource, passed through ScrawlerManager.wrapRes, into a RoundImageView and
 * checks that the loader's callback receives a bitmap. Loading does not finish inside the call, so
 * the test polls until the callback has set the bitmap or ten seconds have passed.
 */
package com.galnetra.work.home.util

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import com.alibaba.intl.android.picture.ScrawlerManager
import com.galnetra.android.app.R
import com.galnetra.android.image.RoundImageView
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An agent avatar that is a plain (not SVG) image is handed to the caller's bitmap callback once loaded. */
@RunWith(RobolectricTestRunner::class)
class AccioWorkAvatarLoaderTest {

    @Test
    fun pngAvatarReachesTheBitmapCallback() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var loaded: Bitmap? = null
        AccioWorkAvatarLoader.loadAvatarUrl(RoundImageView(activity), ScrawlerManager.wrapRes(R.drawable.ic_tip_triangle_up), 48, { loaded = it })
        val deadline = System.currentTimeMillis() + 10_000
        // Each pass runs the work queued on the main looper and then sleeps 20 ms so other threads
        // can progress. When the deadline passes the loop ends and assertNotNull fails, so the
        // test does not hang.
        while (loaded == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertNotNull(loaded)
    }
}

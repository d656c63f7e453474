package com.galnetra.work.couponscan

import android.app.Activity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.CouponScanner

/** J077: a scanned value goes to CouponScanner first; what it does not take, the scan handler routes itself. */
@RunWith(RobolectricTestRunner::class)
class CouponScanTest {

    @Test
    fun scannedValueThatIsNoCouponEntryIsLeftToTheScanHandler() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val handedBack = mutableListOf<String>()
        val callback = object : CouponScanCallback {
            override fun onNotCoupon(scannedUrl: String) { handedBack += scannedUrl }
        }
        assertFalse(CouponScanner.scan(activity, "enalibaba://productDetail?id=1", callback))
        // The query delimiters UrlParser splits on are hidden strings, so no src is read and an
        // openapp link is not taken either.
        assertFalse(CouponScanner.scanWithPrefixes(activity, "https://m.example.test/openapp?src=flyer", listOf("https://m.example.test/"), callback))
        assertTrue(handedBack.isEmpty())
    }
}

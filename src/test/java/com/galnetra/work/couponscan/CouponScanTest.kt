/*
 * Covers both outcomes of a scan. The first test calls CouponScanner directly with values it must
 * decline. It checks that each call returns false and that onNotCoupon is never called. The second
 * test runs the full path: a local gateway holds a coupon source, and a signed-in MainActivity
 * receives the scan result as a local broadcast. The test then polls for a started activity and
 * checks that it is the subscription coupon page with the configured coupon, product id and
 * canonical source. Sign-out and the gateway stop sit in finally, so they run even when an
 * assertion fails.
 */
package com.galnetra.work.couponscan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.nirvana.core.bus.route.RouteConfig
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.intl.android.routes.AccioMemberRouteProvider
import com.galnetra.android.app.activity.MainActivity
import com.galnetra.work.signIn
import com.galnetra.work.signOut
import com.galnetra.work.startGateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.gateway.CouponScanConfigApi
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
        // A deep link that is not an openapp URL is declined, and scan returns false.
        assertFalse(CouponScanner.scan(activity, "enalibaba://productDetail?id=1", callback))
        // An openapp link of another host than the scan prefixes is not taken either.
        assertFalse(CouponScanner.scanWithPrefixes(activity, "https://m.example.test/openapp?src=flyer", listOf("https://other.example.test/"), callback))
        // Declined values are not handed back through onNotCoupon in these calls, so the list
        // stays empty.
        assertTrue(handedBack.isEmpty())
    }

    @Test
    fun scannedCouponLinkOpensTheCouponPageFromTheMainPage() {
        val app = RuntimeEnvironment.getApplication()
        SourcingBase.getInstance().setApplicationContext(app)
        val gateway = startGateway()
        try {
            // Source "flyer" has the alias "poster", the product "pro_monthly" and the coupon
            // "SPRING25". The scanned URL below carries src=poster, and the opened page is
            // expected to name "flyer" as its canonical source.
            gateway.api<CouponScanConfigApi>(CouponScanConfigApi.NAME)
                .putCouponSource("flyer", listOf("poster"), "pro_monthly", "SPRING25")
            signIn(gateway, "5101")
            // The camera permission is granted before MainActivity is started.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance())
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val main = controller.get()
            // What the scan page sends back when opened with action=home_scan.
            LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("home_scan")
                .putExtra("_scan_result", "https://www.galnetra.com/openapp?lang=en&src=poster").putExtra("SCAN_TYPE", 1))
            var opened: Intent? = null
            // Polls for up to ten seconds. Each pass idles the main looper so queued work runs,
            // sleeps 20 ms, and then takes the next started activity, if there is one.
            val deadline = System.currentTimeMillis() + 10_000
            while (opened == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
                opened = shadowOf(main).nextStartedActivity
            }
            // Only the first started activity is checked, so the coupon page must be the first
            // start after the broadcast.
            assertEquals("android.alibaba.member.activity.SubscriptionCouponActivity", opened?.component?.className)
            val uri: Uri = opened!!.data!!
            assertEquals("SPRING25", uri.getQueryParameter("coupon"))
            assertEquals("pro_monthly", uri.getQueryParameter("id"))
            assertEquals("flyer", uri.getQueryParameter("canonicalSrc"))
            controller.destroy()
        } finally {
            signOut()
            gateway.stop()
        }
    }
}

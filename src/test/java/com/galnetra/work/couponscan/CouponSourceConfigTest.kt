/*
 * Feeds a fixed srcSchemaMap page to CouponConfigParser and checks each resolve outcome. "flyer"
 * is a complete coupon entry reached by its key, and "poster" is an alias shared by "flyer" and
 * "booth". "news" has a non-coupon biz, and "broken" has no coupon. A page that cannot be parsed
 * is Invalid, and a key that is absent is Unknown. A ConfigCache with zero retention is also
 * checked to return nothing.
 */
package com.galnetra.work.couponscan

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.CouponUriBuilder

@RunWith(RobolectricTestRunner::class)
class CouponSourceConfigTest {

    /**
     * Flyer's aliases include " poster " with spaces and an empty string, and "booth" still
     * resolves through "poster". Booth's androidQuery sits inside query, yet booth still resolves
     * as a Hit.
     */
    private val page = """{"data":{"component":[{"componentName":"srcSchemaMap","componentData":{"srcSchemaMap":{
        "flyer":{"aliases":[" poster ",""],"query":{"biz":"subscription_coupon"},"androidQuery":{"id":"pro%20plan","coupon":"C1"}},
        "booth":{"aliases":["poster"],"query":{"biz":"subscription_coupon","androidQuery":{"id":"p2","coupon":"C2"}}},
        "news":{"query":{"biz":"article"}},
        "broken":{"query":{"biz":"subscription_coupon"},"androidQuery":{"id":"p3"}}}}}]}}"""

    @Test
    fun scannedSourceResolvesToACouponRouteThroughKeyOrAlias() {
        val hit = CouponConfigParser.resolveCouponSource(page, "poster") as CouponSrcResolveResult.Hit
        // Two entries share the alias: the smallest main key wins.
        assertEquals("booth", hit.unwrap().canonicalSrc)
        val flyer = (CouponConfigParser.resolveCouponSource(page, "flyer") as CouponSrcResolveResult.Hit).unwrap()
        // The id "pro%20plan" is percent-decoded to "pro plan".
        assertEquals("pro plan", flyer.productId)
        // buildUri with "f-1" gives a subscribeCoupon route that carries coupon C1 and entryType
        // in_app_scan.
        val uri = Uri.parse(CouponUriBuilder.buildUri(flyer, "f-1"))
        assertEquals("subscribeCoupon", uri.authority)
        assertEquals("C1", uri.getQueryParameter("coupon"))
        assertEquals("in_app_scan", uri.getQueryParameter("entryType"))
    }

    @Test
    fun otherSourcesAreNotCouponsUnknownIncompleteOrInvalid() {
        assertEquals(CouponSrcResolveResult.NotCoupon, CouponConfigParser.resolveCouponSource(page, "news"))
        assertEquals(CouponSrcResolveResult.MissingFields, CouponConfigParser.resolveCouponSource(page, "broken"))
        assertEquals(CouponSrcResolveResult.Unknown, CouponConfigParser.resolveCouponSource(page, "other"))
        assertEquals(CouponSrcResolveResult.Invalid, CouponConfigParser.resolveCouponSource("{oops", "flyer"))
        // With a ttl of 0, a config stored at setConfig is already stale when it is read, so
        // resolve returns null even for "flyer".
        val cache = ConfigCache(ttlMs = 0)
        cache.setConfig(CouponConfigParser.parseConfig(page)!!)
        assertNull(cache.resolve("flyer"))
    }
}

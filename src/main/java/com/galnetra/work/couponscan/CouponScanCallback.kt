/*
 * Callback for a scanned URL that is not a coupon.
 */
package com.galnetra.work.couponscan

interface CouponScanCallback {
    fun onNotCoupon(scannedUrl: String)
}

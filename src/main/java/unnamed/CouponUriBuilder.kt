/*
 * Turns a CouponSrcResolution and a flow id into a URI string with a fixed scheme, authority and
 * entry type. The resolution's source, canonical source, coupon and product id are added as query
 * parameters, and Uri.Builder encodes each value.
 */
package unnamed

import android.net.Uri

object CouponUriBuilder {

    const val SCHEME = "enalibaba"

    const val AUTHORITY = "subscribeCoupon"

    /**
     * Sent as the entryType query value on every URI that buildUri produces.
     */
    const val ENTRY_TYPE = "in_app_scan"

    /**
     * Builds the `enalibaba://subscribeCoupon?...` URI for the coupon-subscription flow.
     */
    fun buildUri(
        resolution: CouponSrcResolution,
        flowId: String,
    ): String =
        Uri.Builder()
            .scheme(SCHEME)
            .authority(AUTHORITY)
            .appendQueryParameter("src", resolution.sourceSrc)
            .appendQueryParameter("canonicalSrc", resolution.canonicalSrc)
            .appendQueryParameter("entryType", ENTRY_TYPE)
            .appendQueryParameter("coupon", resolution.coupon)
            .appendQueryParameter("id", resolution.productId)
            .appendQueryParameter("flowId", flowId)
            .build()
            .toString()
}

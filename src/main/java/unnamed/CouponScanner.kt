package unnamed

import android.app.Activity
import com.galnetra.work.couponscan.CouponScanCallback
import com.galnetra.work.couponscan.CouponScanCoordinator
import kotlin.jvm.JvmStatic

/**
 * Unified coupon scan entry.
 *
 * The scan business is orchestrated by [CouponScanCoordinator]; legacy activities only need
 * to call this forwarding class with the scanned payload.
 */
object CouponScanner {
    /**
     * One coordinator serves every caller for the process lifetime. scan takes prefixes parsed
     * from rawValue, while scanWithPrefixes uses the caller's list.
     */
    private val scanCoordinator = CouponScanCoordinator()

    /**
     * Drops the coordinator's cached state. The coordinator itself stays.
     */
    @JvmStatic
    fun reset() {
        scanCoordinator.clearCache()
    }

    /**
     * Scan and handle the raw QR code value.
     *
     * @param activity The activity context
     * @param rawValue The raw QR code value
     * @param onNotCoupon Optional callback when the scanned value is not a coupon
     * @return true if handled, false otherwise
     */
    @JvmStatic
    fun scan(
        activity: Activity,
        rawValue: String?,
        onNotCoupon: CouponScanCallback?,
    ): Boolean = scanCoordinator.handleScanResult(
        activity = activity,
        rawValue = rawValue,
        qrUrlPrefixes = UrlParser.parseQueryParams(rawValue),
        onNotCoupon = onNotCoupon,
    )

    /**
     * Scan a coupon code with configured QR prefixes.
     */
    @JvmStatic
    fun scanWithPrefixes(
        activity: Activity,
        rawValue: String?,
        qrUrlPrefixes: List<String>,
        onNotCoupon: CouponScanCallback?,
    ): Boolean = scanCoordinator.handleScanResult(
        activity = activity,
        rawValue = rawValue,
        qrUrlPrefixes = qrUrlPrefixes,
        onNotCoupon = onNotCoupon,
    )
}

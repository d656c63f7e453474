/*
 * Formats doubles with a fixed number of fraction digits, rounding half-up. Formats for 0 to 3
 * decimals are cached per thread so instances are never shared between threads; larger counts
 * build a new format on each call.
 */
package unnamed

import java.math.RoundingMode
import java.text.DecimalFormat

object DecimalFormats {
    private val enabled = false

    private val formatCache = Array(4) { ThreadLocal<DecimalFormat>() }

    fun createFormat(decimals: Int): DecimalFormat {
        // 前导0占位使得数字前面有0
        val fmt = DecimalFormat("0")
        // Raising the minimum also raises the maximum, so 1.0 with 2 decimals gives "1.00" and
        // 1.234 gives "1.23".
        if (decimals > 0) fmt.minimumFractionDigits = decimals
        fmt.roundingMode = RoundingMode.HALF_UP
        return fmt
    }

    fun formatDecimal(value: Double, decimals: Int): String {
        val fmt: DecimalFormat = if (decimals < formatCache.size) {
            val tl = formatCache[decimals]
            var cached = tl.get()
            if (cached == null) {
                cached = createFormat(decimals)
                tl.set(cached)
            }
            cached
        } else {
            createFormat(decimals)
        }
        return fmt.format(value)
    }

    /**
     * Always false, since enabled is a constant val.
     */
    fun isEnabled(): Boolean {
        return enabled
    }
}

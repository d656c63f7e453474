/*
 * Pairs an optional normalized text with its RcPackageRegionValidity value.
 */
package unnamed

import com.galnetra.work.runtime.RcPackageRegionValidity

data class RcPackageRegionValue(
    val normalizedText: String?,
    val validityValue: RcPackageRegionValidity
)

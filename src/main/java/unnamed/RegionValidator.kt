/*
 * Compares an app region with a target region. Each side is accepted only as CN or GLOBAL,
 * ignoring case. checkRegions parses both sides and marks the pair blocked only when both are
 * valid and differ. It packs both parsed values, a blocked or allowed status and a reason string
 * into one decision. isBlocked, isSameRegion and getNormalizedRegion reuse the same parsing, so
 * missing or unrecognised input never blocks.
 */
package unnamed

import com.galnetra.work.runtime.RcPackageRegionValidity

import java.util.Locale

object RegionValidator {

    const val GLOBAL_REGION = "GLOBAL"
    const val CHINA_REGION = "CN"
    const val ALLOWED = "allowed"
    const val BLOCKED = "blocked"

    /**
     * Returns true when both regions are valid but differ.
     */
    fun isBlocked(appRegion: String?, targetRegion: String?): Boolean {
        val result = checkRegions(appRegion, targetRegion)
        return result.blocked
    }

    /** The regions match, or one is missing or invalid (fail open, as [isBlocked]). */
    fun isSameRegion(appRegion: String?, targetRegion: String?): Boolean = !isBlocked(appRegion, targetRegion)

    /**
     * Example: "cn" and " global " parse to CN and GLOBAL, so the pair is blocked with reason
     * region_mismatch. "cn" and "us" leaves the second side INVALID, so the pair is allowed with
     * reason invalid_pc_region_fail_open.
     */
    fun checkRegions(appRegion: String?, targetRegion: String?): RcPackageRegionDecision {
        val appRegionValue = parseRegion(appRegion)
        val pcRegionValue = parseRegion(targetRegion)
        val blocked = appRegionValue.validityValue == RcPackageRegionValidity.VALID &&
            pcRegionValue.validityValue == RcPackageRegionValidity.VALID &&
            appRegionValue.normalizedText != pcRegionValue.normalizedText
        return RcPackageRegionDecision(
            appRegionValue,
            pcRegionValue,
            blocked,
            if (blocked) BLOCKED else ALLOWED,
            getFailureReason(appRegionValue, pcRegionValue, blocked)
        )
    }

    private fun parseRegion(region: String?): RcPackageRegionValue {
        // Trimming first means null, empty and whitespace-only input all count as MISSING rather
        // than INVALID.
        val normalizedText = region?.trim()?.toString().orEmpty()
        if (normalizedText.isEmpty()) {
            return RcPackageRegionValue(null, RcPackageRegionValidity.MISSING)
        }
        // Uppercasing with the root locale keeps matching independent of the device language. The
        // stored text is the uppercase form, so "cn" and "CN" compare equal in checkRegions.
        val canonicalText = when (normalizedText.uppercase(Locale.ROOT)) {
            CHINA_REGION, GLOBAL_REGION -> normalizedText.uppercase(Locale.ROOT)
            else -> null
        }
        return if (canonicalText == null) {
            RcPackageRegionValue(null, RcPackageRegionValidity.INVALID)
        } else {
            RcPackageRegionValue(canonicalText, RcPackageRegionValidity.VALID)
        }
    }

    private fun getFailureReason(
        appRegionValue: RcPackageRegionValue,
        pcRegionValue: RcPackageRegionValue,
        blocked: Boolean
    ): String {
        // The checks run on the app side first, and missing before invalid. When both sides fail,
        // the reason names only the app region.
        if (appRegionValue.validityValue == RcPackageRegionValidity.MISSING) {
            return "missing_app_region_fail_open"
        }
        if (appRegionValue.validityValue == RcPackageRegionValidity.INVALID) {
            return "invalid_app_region_fail_open"
        }
        if (pcRegionValue.validityValue == RcPackageRegionValidity.MISSING) {
            return "missing_pc_region_fail_open"
        }
        if (pcRegionValue.validityValue == RcPackageRegionValidity.INVALID) {
            return "invalid_pc_region_fail_open"
        }
        return if (blocked) "region_mismatch" else "region_match"
    }
    
    // Canonical region code, or null when missing or invalid
    fun getNormalizedRegion(region: String?): String? {
        return parseRegion(region).normalizedText
    }
}

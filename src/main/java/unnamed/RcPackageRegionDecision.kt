/*
 * Records how the app and PC regions were judged, and flattens that outcome plus a trigger and
 * check id into telemetry pairs, either as a map or as one sorted line.
 */
package unnamed

data class RcPackageRegionDecision(
    val appRegion: RcPackageRegionValue,
    val pcRegion: RcPackageRegionValue,
    val blocked: Boolean,
    val result: String,
    val reason: String
) {
    /**
     * Keys are sorted, so the line always begins appRegion=…, appRegionValidity=…, blocked=…,
     * checkId=…, whatever order the map was built in.
     */
    fun formatTelemetry(trigger: String, checkId: String): String {
        return telemetryFields(trigger = trigger, checkId = checkId)
            .toSortedMap()
            .entries
            .joinToString(" ") { "${it.key}=${it.value}" }
    }

    fun telemetryFields(trigger: String, checkId: String): Map<String, String> {
        return buildMap {
            put("appRegion", appRegion.telemetryRegionName())
            put("appRegionValidity", appRegion.validityValue.telemetryValue)
            put("pcRegion", pcRegion.telemetryRegionName())
            put("pcRegionValidity", pcRegion.validityValue.telemetryValue)
            put("blocked", blocked.toString())
            put("result", result)
            put("reason", reason)
            put("trigger", trigger)
            put("checkId", checkId)
        }
    }

    /**
     * A null normalizedText is reported as UNKNOWN.
     */
    private fun RcPackageRegionValue.telemetryRegionName(): String {
        return normalizedText ?: Companion.UNKNOWN_REGION
    }

    companion object {
        private const val UNKNOWN_REGION: String = "UNKNOWN"
    }
}

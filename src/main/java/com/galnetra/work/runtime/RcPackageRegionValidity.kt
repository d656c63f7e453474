/*
 * Three validity results, each carrying the lowercase string sent to telemetry.
 */
package com.galnetra.work.runtime

enum class RcPackageRegionValidity(
    val telemetryValue: String,
) {
    VALID("valid"),
    MISSING("missing"),
    INVALID("invalid"),
}

package unnamed

import kotlin.SinceKotlin

/**
 * Holds no state. The companion exists only for the static markers.
 */
open class VersionStubsA {
    companion object {
        // Empty markers that only carry the @SinceKotlin annotation.
        @JvmStatic
        @SinceKotlin("1.2")
        fun firstSinceKotlin12Marker() {}

        @JvmStatic
        @SinceKotlin("1.2")
        fun secondSinceKotlin12Marker() {}
    }
}

package unnamed

import kotlin.SinceKotlin

/**
 * Holds no state. The companion exists only for the static marker.
 */
class VersionStubsB {
    companion object {
        // Empty marker that only carries the @SinceKotlin annotation.
        @JvmStatic
        @SinceKotlin("1.4")
        fun sinceKotlin14Marker() {}
    }
}

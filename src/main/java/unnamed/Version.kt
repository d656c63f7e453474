/*
 * Represents a major.minor.patch version packed into one int with each part limited to 0..255, so
 * comparison, equality and hashing all work on the packed code.
 */
package unnamed

import kotlin.SinceKotlin
import kotlin.jvm.JvmField

@SinceKotlin("1.1")
class Version(val major: Int, val minor: Int, val patch: Int) : Comparable<Version> {
    constructor(major: Int, minor: Int) : this(major, minor, 0)

    /**
     * Codes stay within 0..0xFFFFFF, so the subtraction cannot overflow and its sign gives the
     * order.
     */
    override fun compareTo(other: Version): Int = versionCode - other.versionCode

    private val versionCode = encode(major, minor, patch)

    private fun encode(major: Int, minor: Int, patch: Int): Int {
        // A part above 255 would spill into the neighbouring byte, so construction fails instead.
        if (major !in 0..MAX_PART_VALUE || minor !in 0..MAX_PART_VALUE || patch !in 0..MAX_PART_VALUE) {
            throw IllegalArgumentException("Version components are out of range: $major.$minor.$patch")
        }

        // Each part gets its own byte, e.g. 1.9.3 packs to 65536 + 2304 + 3 = 67843.
        return major.shl(16) + minor.shl(8) + patch
    }

    override fun equals(other: Any?): Boolean {
        return this === other ||
                other is Version &&
                versionCode == other.versionCode
    }

    override fun hashCode(): Int =
            versionCode

    override fun toString(): String =
            "$major.$minor.$patch"

    /**
     * Ignores patch; major decides first, then minor.
     */
    fun isAtLeast(major: Int, minor: Int): Boolean =
            this.major > major || (this.major == major && this.minor >= minor)

    fun isAtLeast(major: Int, minor: Int, patch: Int): Boolean =
            this.major > major ||
                    (this.major == major && this.minor > minor) ||
                    (this.major == major && this.minor == minor && this.patch >= patch)

    companion object {
        const val MAX_PART_VALUE = 0xFF

        @JvmField
        val CURRENT = ConfigFactory.createConfig()
    }
}

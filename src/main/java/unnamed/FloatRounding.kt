package unnamed

import kotlin.math.roundToInt as roundFloatToInt

/**
 * Rounding of a float to the nearest int (halves up); the base of the math constants.
 */
open class FloatRounding {
    companion object {
        @JvmStatic
        fun roundToInt(value: Float): Int = value.roundFloatToInt()
    }
}

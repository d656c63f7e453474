package unnamed

import kotlin.math.ln
import kotlin.math.sqrt
import kotlin.math.ulp

/**
 * Common mathematical constants.
 */
object MathConstants: FloatRounding() {
    /**
     * The double value that is closer to pi (π) than any other.
     */
    const val PI = 3.14159265358979323846

    /**
     * The double value that is closer to e than any other, the base of the natural logarithms.
     */
    const val E = 2.7182818284590452354

    /**
     * Natural logarithm of 2.
     */
    @JvmField
    val LN_2: Double = ln(2.0)

    /**
     * ULP(1).
     */
    @JvmField
    val EPSILON: Double = 1.0.ulp

    /**
     * √[Epsilon][EPSILON].
     */
    @JvmField
    val SQRT_EPSILON: Double = sqrt(EPSILON)

    /**
     * ∜[Epsilon][EPSILON].
     */
    @JvmField
    val FOURTH_ROOT_EPSILON: Double = sqrt(SQRT_EPSILON)

    /**
     * 1 / √[Epsilon][EPSILON].
     */
    @JvmField
    val INV_SQRT_EPSILON: Double = 1.0 / SQRT_EPSILON

    /**
     * 1 / ∜[Epsilon][EPSILON].
     */
    @JvmField
    val INV_FOURTH_ROOT_EPSILON: Double = 1.0 / FOURTH_ROOT_EPSILON
}

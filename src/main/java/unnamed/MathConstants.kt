package unnamed

object MathConstants: FloatRounding() {
    /**
     * The double value that is closer to pi (π) than any other.
     */
    const val PI = 3.14159265358979323846

    /**
     * The double value that is closer to e than any other, the base of the natural logarithms.
     */
    const val E = 2.7182818284590452354
}

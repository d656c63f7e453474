package unnamed

/**
 * String helper the quota bubble uses to compare plan names: c2(a, b, ignoreCase) is a == b,
 * ignoring letter case when asked.
 */
object m58 {
    @JvmStatic
    fun c2(a: String, b: String, ignoreCase: Boolean): Boolean = a.equals(b, ignoreCase)
}

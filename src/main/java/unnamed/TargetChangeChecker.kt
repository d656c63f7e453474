/*
 * Reports a change only when a non-empty current target differs from the next one.
 */
package unnamed

object TargetChangeChecker {
    fun hasTargetChanged(currentTarget: String?, nextTarget: String): Boolean {
        if (currentTarget.isNullOrEmpty()) return false
        return currentTarget != nextTarget
    }
}

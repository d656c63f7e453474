/*
 * An object with no state whose toString always returns kotlin.Unit.
 */
package unnamed

object UnitValue {
    override fun toString(): String {
        return "kotlin.Unit"
    }
}

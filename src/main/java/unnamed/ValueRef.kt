/*
 * Wraps a single nullable value in a plain Java field.
 */
package unnamed

internal class ValueRef(@JvmField val value: Any?)

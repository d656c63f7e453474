/*
 * A BaseConfig subclass that adds no members of its own.
 */
package unnamed

internal class EmptyConfig : BaseConfig()

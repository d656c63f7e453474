/*
 * Declares RangeHolder as a subclass of BaseRangeHolder that adds no members of its own.
 */
package unnamed

class RangeHolder : BaseRangeHolder()

/*
 * Declares UnsignedLongRangeSpec as a RangesSpecSpecial subclass, adding no members.
 */
package unnamed

class UnsignedLongRangeSpec : RangesSpecSpecial()

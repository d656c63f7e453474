/*
 * Declares a subclass of LogTextUtils that adds no members of its own.
 */
package unnamed

class EmptyRenderReport : LogTextUtils()

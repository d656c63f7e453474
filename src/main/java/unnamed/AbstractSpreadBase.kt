/*
 * Declares an internal abstract subclass of JobNode that adds no members of its own.
 */
package unnamed

internal abstract class AbstractSpreadBase : JobNode()

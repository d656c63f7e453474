/*
 * Declares a subclass of BaseType that adds no members of its own.
 */
package unnamed

class EmptySubtype : BaseType()

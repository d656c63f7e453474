/*
 * Concrete subclass of EmptyBase that adds no members of its own.
 */
package unnamed

class EmptyBaseImpl : EmptyBase()

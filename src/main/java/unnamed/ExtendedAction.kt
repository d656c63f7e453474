/*
 * Declares a subclass of BaseAction that adds no members.
 */
package unnamed

class ExtendedAction : BaseAction()

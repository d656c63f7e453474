/*
 * Declares FileWalkHelper as a subclass of kotlin.io.a that adds no members of its own.
 */
package unnamed

class FileWalkHelper : kotlin.io.a()

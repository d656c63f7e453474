/*
 * Declares an empty object, a single instance with no members.
 */
package unnamed

object SingletonHolder

/*
 * Declares a concrete subclass of BitsKt that adds no members.
 */
package unnamed

class EmptyBaseSubclass : BitsKt()

/*
 * Leaves size, positional set and add, and removeAt abstract, and inherits everything else from
 * java.util.AbstractList.
 */
package unnamed

import java.util.AbstractList

@SinceKotlin("1.1")
public abstract class MutableListBase<E>: AbstractList<E>(), MutableList<E> {

	abstract override public val size: Int

	abstract override public fun set(index: Int, element: E): E

	abstract override public fun add(index: Int, element: E)

	abstract override public fun removeAt(index: Int): E
}

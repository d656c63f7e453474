/*
 * A value class that keeps zero, one or many elements in one field: null when empty, the element
 * itself when single, or an ArrayList once a second element is added. plus returns the updated
 * wrapper and mutates the shared list in place. forEachImpl visits elements newest first.
 */
package unnamed

import kotlin.jvm.JvmInline

@JvmInline
public value class InlineList<E>(@PublishedApi internal val holder: Any? = null) {
    public fun plus(element: E): InlineList<E> = when (holder) {
        null -> InlineList(element)
        is ArrayList<*> -> {
            @Suppress("UNCHECKED_CAST")
            (holder as ArrayList<E>).add(element)
            InlineList(holder)
        }

        else -> {
            val l = ArrayList<Any?>(4)
            l.add(holder)
            l.add(element)
            InlineList(l)
        }
    }

    public inline fun forEachImpl(action: (element: E) -> Unit) {
        when (holder) {
            null -> {}
            is ArrayList<*> -> {
                @Suppress("UNCHECKED_CAST")
                val list = holder as ArrayList<E>
                for (i in list.indices.reversed()) {
                    action(list[i])
                }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                action(holder as E)
            }
        }
    }
}

/*
 * Read-only window onto another list: setRange records a start and a size, and get offsets each
 * index by start. Call setRange before reading, since size starts at zero.
 */
package unnamed

import java.util.RandomAccess

internal class SubList<out E>(private val list: List<E>) : cc<E>(), RandomAccess {
    private var _size: Int = 0
    private var start: Int = 0

    fun setRange(fromIndex: Int, toIndex: Int) {
        Companion.d(fromIndex, toIndex, list.size)
        this.start = fromIndex
        this._size = toIndex - fromIndex
    }

    override val size: Int get() = _size

    override fun get(index: Int): E {
        cc.Companion.b(index, _size)
        return list[start + index]
    }
}

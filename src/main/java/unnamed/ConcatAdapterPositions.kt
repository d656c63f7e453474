package unnamed

import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView

/**
 * The child adapter that holds [globalPosition] and the position inside it, as
 * ConcatAdapter.getWrappedAdapterAndPosition of later RecyclerView releases gives; the build's
 * RecyclerView has no such member. Out-of-range positions throw, as that member does.
 */
fun ConcatAdapter.getWrappedAdapterAndPosition(
    globalPosition: Int,
): Pair<RecyclerView.Adapter<out RecyclerView.ViewHolder>, Int> {
    var local = globalPosition
    for (adapter in adapters) {
        if (local in 0 until adapter.itemCount) return adapter to local
        local -= adapter.itemCount
    }
    throw IllegalArgumentException("Cannot find wrapped adapter for $globalPosition")
}

package unnamed

import androidx.annotation.StringRes
import com.galnetra.android.app.R

/**
 * The rotation of the waiting texts: starts at the first, each step shows the next, and it is
 * finished once the last is shown (which then stays).
 */
class LoadingState {
    private val texts = intArrayOf(R.string.work_loading, R.string.work_thinking, R.string.work_deep_thinking_running)
    private var index = 0

    val isFinished: Boolean
        get() = index >= texts.size - 1

    @StringRes
    fun startResId(): Int = texts[0]

    @StringRes
    fun nextIndex(): Int {
        if (!isFinished) index++
        return texts[index]
    }
}

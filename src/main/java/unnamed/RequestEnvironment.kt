package unnamed

import com.alibaba.intl.android.tc.attribution.AttrSrcStore

/**
 * The acquisition source the app runs under (link src over install src), read once per check:
 * [environmentKey] is the source, [environmentVariant] whether one is known yet.
 */
class RequestEnvironment private constructor(private val src: String) {
    fun environmentKey(): String = src

    fun environmentVariant(): Boolean = src.isNotEmpty()

    companion object {
        fun current(): RequestEnvironment = RequestEnvironment(AttrSrcStore.get().orEmpty())
    }
}

package unnamed

import com.alibaba.android.sourcingbase.SourcingBase

/**
 * Which region build the app is: the China app or the global one.
 */
object SdkRegion {
    val isChina: Boolean
        get() = SourcingBase.getInstance().runtimeContext?.isAccioCnApp == true
}

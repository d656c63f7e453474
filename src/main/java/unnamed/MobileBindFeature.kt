package unnamed

import android.content.Context
import com.alibaba.android.sourcingbase.SourcingBase

/**
 * Mobile-number binding of work accounts. It is a mainland-China requirement, so it is on in the
 * CN build of the app and off elsewhere; the context is accepted for callers that hold one.
 */
object MobileBindFeature {
    fun isEnabled(context: Context?): Boolean =
        SourcingBase.getInstance().runtimeContext.isAccioCnApp
}

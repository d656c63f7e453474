package unnamed

import android.content.Context
import com.alibaba.android.sourcingbase.SourcingBase

/** Which build of the app is running (the CN app or the international one). */
object AppVariant {
    fun isCNApp(context: Context): Boolean = SourcingBase.getInstance().runtimeContext.isAccioCnApp
}

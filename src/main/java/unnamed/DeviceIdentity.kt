package unnamed

import com.alibaba.android.sourcingbase.SourcingBase
import com.ut.device.UTDevice

/** This phone's device identity (utdid), as paired PCs record it. */
object DeviceIdentity {
    fun getUtdid(): String? = SourcingBase.getInstance().applicationContext?.let { UTDevice.getUtdid(it) }
}

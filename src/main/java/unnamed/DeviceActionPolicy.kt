package unnamed

import com.galnetra.work.home.dialog.WorkEnvironmentDeviceAction

/** What tapping a PC row in the work environment sheet does. */
object DeviceActionPolicy {
    /** Online and paired: select it; online but unpaired: connect (pairing); offline: disabled. */
    fun deviceAction(online: Boolean, paired: Boolean): WorkEnvironmentDeviceAction = when {
        !online -> WorkEnvironmentDeviceAction.DisabledRadio
        paired -> WorkEnvironmentDeviceAction.Radio
        else -> WorkEnvironmentDeviceAction.Connect
    }
}

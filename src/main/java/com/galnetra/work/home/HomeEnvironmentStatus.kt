package com.galnetra.work.home

import androidx.annotation.StringRes
import com.galnetra.android.app.R
import com.galnetra.work.link.LinkReadinessPhase

/**
 * What the home's top environment entry shows: a guest sees the cloud, a connecting link a
 * spinner with "connecting", a lost desktop link the warning "offline"; a ready desktop gets the
 * online dot. A status with no title shows the device name.
 */
enum class HomeEnvironmentStatus(
    @StringRes val titleRes: Int?,
    val isLoading: Boolean,
    val isDisconnected: Boolean,
    val showsOnlineDot: Boolean,
) {
    GUEST(null, false, false, false),
    CONNECTING(R.string.work_status_connecting, true, false, false),
    DISCONNECTED(R.string.work_device_offline, false, true, false),
    READY(null, false, false, true),
    IDLE(null, false, false, false);

    companion object {
        fun from(loggedIn: Boolean, isPc: Boolean, phase: LinkReadinessPhase): HomeEnvironmentStatus = when {
            !loggedIn -> GUEST
            phase == LinkReadinessPhase.CONNECTING -> CONNECTING
            phase == LinkReadinessPhase.LOST && isPc -> DISCONNECTED
            phase == LinkReadinessPhase.READY && isPc -> READY
            else -> IDLE
        }
    }
}

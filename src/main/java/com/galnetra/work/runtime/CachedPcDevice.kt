package com.galnetra.work.runtime

/**
 * The last selected PC as stored in the runtime preferences, shown on the home screen before the
 * live device list arrives.
 */
data class CachedPcDevice(
    val snapshotDeviceId: Long,
    val snapshotDeviceName: String,
    val snapshotPackageRegion: String,
)

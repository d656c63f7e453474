package com.galnetra.work.runtime

private suspend fun AccioWorkRuntime.updateRegionAlertSelectedLinkType2() {
    val a = instance
    // Refreshes PC devices only; no consistency probe runs here.
    refreshPcDevices(a)
}

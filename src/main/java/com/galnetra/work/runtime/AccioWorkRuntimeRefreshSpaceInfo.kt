package com.galnetra.work.runtime

private suspend fun refreshSpaceInfo() {
    val runtime = AccioWorkRuntime.instance
    // A known space id emits the current info instead of loading it.
    setSpaceInfoLoading(runtime, true)
    if (getAppSpaceId(runtime) != null) {
        emitSpaceInfo(runtime)
        return
    }
    loadSpaceInfo(runtime)
}

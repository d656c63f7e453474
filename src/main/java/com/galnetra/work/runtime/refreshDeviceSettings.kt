package com.galnetra.work.runtime

import android.util.Log
import com.alibaba.fastjson.JSON

// ---------------------------------------------------------------------------
// Device settings
// ---------------------------------------------------------------------------

internal suspend fun AccioWorkRuntime.refreshDeviceSettings() {
    checkSessionOwner("refreshDeviceSettings") || return
    val utdid = pcManager.currentUtdid()
    if (utdid.isNullOrBlank()) return
    try {
        val response = pcManager.getDeviceSettings().getOrNull() ?: return
        // The result is re-serialized so parseDeviceSetting receives a JSON string.
        val resultJson = response.data?.result
            ?.let {
                JSON.toJSONString(it)
            }
            ?: return
        val parsed = parseDeviceSetting(resultJson) ?: return
        // Stored before the staleness check, so it persists even when the utdid changed; only the
        // flow update is skipped.
        storeDeviceSetting(parsed)
        if (utdid != pcManager.currentUtdid()) {
            Log.i("AccioWork-Runtime", "refreshDeviceSettings: ignore stale result for utdid=$utdid")
            return
        }
        selectedDeviceFlow.value = parsed
    } catch (t: Throwable) {
        Log.e("AccioWork-Runtime", "refreshDeviceSettings crashed", t)
    }
}

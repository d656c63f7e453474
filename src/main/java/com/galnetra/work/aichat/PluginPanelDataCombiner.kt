/*
 * Pairs the runtime detail's plugin list, or an empty list when the detail is null, with the
 * referenced plugin ids unchanged.
 */
package com.galnetra.work.aichat

import com.galnetra.work.runtime.AccioWorkRuntime
import unnamed.ComposePluginItem

internal fun combinePluginPanelData(
    runtimeDetail: AccioWorkRuntime.DetailState?,
    referencedPluginIds: List<String>
): Pair<List<ComposePluginItem>, List<String>> {
    return (runtimeDetail?.plugins ?: emptyList<ComposePluginItem>()) to referencedPluginIds
}

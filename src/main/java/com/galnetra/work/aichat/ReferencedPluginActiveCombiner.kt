/*
 * Answers whether referenced plugins are active by passing the runtime's plugins, empty when the
 * detail state is null, together with the referenced ids to the caller-supplied predicate.
 */
package com.galnetra.work.aichat

import com.galnetra.work.runtime.AccioWorkRuntime
import unnamed.ComposePluginItem

internal fun referencedPluginActive(
    runtimeDetail: AccioWorkRuntime.DetailState?,
    referencedPluginIds: List<String>,
    isReferencedPluginActive: (
        List<ComposePluginItem>,
        List<String>
    ) -> Boolean
): Boolean {
    return isReferencedPluginActive(
        runtimeDetail?.plugins ?: emptyList<ComposePluginItem>(),
        referencedPluginIds
    )
}

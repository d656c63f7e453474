/*
 * Fills group counts first from the coordinator's cache, then from the repository, writing both
 * the per-link cache map and the flow. Each step stops if the link context or selected link type
 * changed meanwhile, so late results do not overwrite the current view.
 */
package com.galnetra.work.sidebar

import com.galnetra.work.home.model.SidebarGroupBy
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.AccioWorkServices
import kotlinx.coroutines.flow.MutableStateFlow

/** Loads group counts from the feature coordinator, then optionally refreshes them from the repository. */
internal suspend fun SidebarViewModel.refreshGroupCounts(
    lt: RcLinkType,
    group: String,
    context: Pair<String, Long>,
    cache: MutableMap<RcLinkType, Map<String, Int>>,
    flow: MutableStateFlow<Map<String, Int>>,
    allowNetwork: Boolean,
    mode: SidebarGroupBy,
) {
    val cached = AccioWorkServices.featureCoordinator.loadCachedGroupCounts(lt, group)
    if (resolveContext(lt) != context) return
    if (linkFlow.value != lt) return

    // Cached counts fill only an empty slot, so they never replace counts already loaded.
    if (cached != null && !cache.containsKey(lt)) {
        cache[lt] = cached
        flow.value = cached
    }
    if (!allowNetwork || groupByFlow.value != mode) return

    repo
        .fetchGroupCounts(lt, group)
        .onSuccess { raw ->
            if (resolveContext(lt) != context || linkFlow.value != lt) return@onSuccess
            cache[lt] = raw
            flow.value = raw
        }
}

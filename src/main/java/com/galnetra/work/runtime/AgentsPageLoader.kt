package com.galnetra.work.runtime

/** Reloads the whole agent catalog and resets the paging state to the loaded size. */
internal suspend fun loadAgentsPage(reset: Boolean) {
  // A caller that is not the session owner returns without touching any loading flag.
  if (!AccioWorkRuntime.checkSessionOwner("loadAgentsPage")) return
  // Throws before the flags are set, so nothing is left marked as loading.
  val delegate = AccioWorkRuntime.tokenStore ?: error("Feature refresh delegate is not installed")
  AccioWorkRuntime.cachedSnapshot.value = AccioWorkRuntime.cachedSnapshot.value.copy(isLoadingMore = true)
  AccioWorkRuntime.selectedPcEvents.value = AccioWorkRuntime.selectedPcEvents.value.copy(agentListLoading = true)
  try {
    // getOrThrow sends a failed result to the catch below.
    val list = delegate.refreshAgentCatalog().getOrThrow()
    AccioWorkRuntime.selectedPcEvents.value =
      AccioWorkRuntime.selectedPcEvents.value.copy(agentListKnown = true, agentListLoading = false)
    // The whole catalog loads at once: 25 agents set the offset and both paging counts to 25.
    AccioWorkRuntime.setConversationPageOffset(list.size)
    AccioWorkRuntime.setAgentPageOffset(1)
    AccioWorkRuntime.cachedSnapshot.value = AccioWorkRuntime.AgentsPaging(list.size, list.size, false, false)
  } catch (e: Throwable) {
    // A failed refresh only clears the loading flags.
    AccioWorkRuntime.cachedSnapshot.value = AccioWorkRuntime.cachedSnapshot.value.copy(isLoadingMore = false)
    AccioWorkRuntime.selectedPcEvents.value = AccioWorkRuntime.selectedPcEvents.value.copy(agentListLoading = false)
  }
}

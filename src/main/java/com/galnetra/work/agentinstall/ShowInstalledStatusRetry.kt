package com.galnetra.work.agentinstall

/**
 * Exposes retryPendingAgentOpen on the entry object as a no-argument callback.
 */
internal val showInstalledStatusRetry: () -> Unit = AccioWorkAgentInstallEntry::retryPendingAgentOpen

/*
 * Unchecked exception carrying the fixed message active_retries_exhausted.
 */
package com.galnetra.work.agentinstall

class AgentInstallActiveRetriesExhaustedException : RuntimeException("active_retries_exhausted")

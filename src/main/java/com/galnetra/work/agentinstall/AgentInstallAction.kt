package com.galnetra.work.agentinstall

import unnamed.AgentInstallTarget
import unnamed.AgentInstallTargetCandidate
import unnamed.CollectionUtils2

/**
 * Each variant reports a fixed bizType: "agent" for Agent, "plugin" for Plugin.
 */
sealed interface AgentInstallAction {
    /**
     * Only targetCandidates is required; the other fields default to null or an empty list.
     */
    data class Agent(
        val targetCandidates: List<AgentInstallTargetCandidate>,
        val target: AgentInstallTarget? = null,
        val packageCode: String? = null,
        val versionNo: String? = null,
        val afterInstall: List<AgentInstallAfterInstallAction> = CollectionUtils2.emptyList(),
    ) : AgentInstallAction {
        override val bizType: String
            get() = "agent"
    }

    data class Plugin(
        val pluginCode: String,
    ) : AgentInstallAction {
        override val bizType: String
            get() = "plugin"
    }

    /** No install target: a placeholder action that only reports [bizType]. */
    data class Default(
        override val bizType: String,
    ) : AgentInstallAction

    val bizType: String
}

package com.galnetra.work.agentinstall

import unnamed.AgentInstallTarget
import unnamed.AgentInstallTargetCandidate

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
        val afterInstall: List<AgentInstallAfterInstallAction> = emptyList(),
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

    /**
     * An action installed from a package file, as the onboarding repository checks it: the file
     * its target ships in and the file the action names. No action this build parses is one.
     */
    interface InstallPackage : AgentInstallAction {
        val target: AgentInstallTarget?
        val fileName: String?
    }

    /** No install target: a placeholder action that only reports [bizType]. */
    data class Default(
        override val bizType: String,
    ) : AgentInstallAction

    val bizType: String
}

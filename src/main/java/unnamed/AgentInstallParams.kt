package unnamed

import com.galnetra.work.agentinstall.AgentInstallAfterInstallAction

/** The params of an agent CTA: the package to install, its version and what to do after installing. */
data class AgentInstallParams(
    val packageCode: String,
    val versionNo: String? = null,
    val afterInstall: List<AgentInstallAfterInstallAction> = emptyList(),
)

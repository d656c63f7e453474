package com.galnetra.work.agentinstall

import android.app.Activity
import android.content.Context
import com.alibaba.android.sourcingbase.SourcingBase
import com.galnetra.work.runtime.vo.AgentVO
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import unnamed.DeepLinkParser

/**
 * The agent-install onboarding entry as the home and the agent switcher read it: the install
 * targets an attributed campaign stored per request ("<request>:type" / "<request>:value" in
 * "accio_home_src_target"), and a flow that names each request whose target was stored. A scanned
 * link with an attribution src starts the onboarding flow (AgentInstallOnboardingFlow.kt).
 */
object AccioWorkAgentInstallEntry {
    private const val TARGET_PREFS = "accio_home_src_target"

    internal val feedbackFlow = MutableSharedFlow<String>(extraBufferCapacity = 16)

    /** Emits the request key each time an attributed campaign's target is stored; listeners re-render their agents. */
    val feedbackSharedFlow: SharedFlow<String> = feedbackFlow.asSharedFlow()

    /**
     * Takes a scanned value as an agent-install attribution when it is a link carrying a valid
     * "src" (and optional "needlogin"); starts the onboarding flow for it and returns true, else
     * false so the scan goes on to its other handlers.
     */
    fun handleDeepLinkValue(activity: Activity, value: String?): Boolean {
        val attribution = DeepLinkParser.parseDeepLink(value) ?: return false
        invokeStartFlow(activity, attribution, AgentInstallOnboardingTracker.scanSrc)
        return true
    }

    /** The installed banner's "Try now": opens the installed agent, or reports why it can't. */
    fun retryPendingAgentOpen() {
        val agentId = (stateMachine.state as? AgentInstallState.Succeeded)?.agentId ?: return
        retryJobRef?.cancel()
        retryJobRef = scope.launch { retryPendingAgentOpenTask(agentId = agentId) }
    }

    /**
     * The id of the agent in [agents] that the agent campaign stored under [pendingInstallKey]
     * installs: the stored value names the agent by id, template id, source plugin id or agent
     * type (trimmed, case ignored). Null when nothing is stored, the target is not an agent, or no
     * listed agent matches.
     */
    fun resolveInstalledAgentId(pendingInstallKey: String, agents: List<AgentVO>): String? {
        val prefs = SourcingBase.getInstance().applicationContext
            .getSharedPreferences(TARGET_PREFS, Context.MODE_PRIVATE)
        if (prefs.getString("$pendingInstallKey:type", null) != "agent") return null
        val value = prefs.getString("$pendingInstallKey:value", null)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return agents.firstOrNull { agent ->
            listOf(agent.id, agent.templateId, agent.sourcePluginId, agent.agentType)
                .any { it?.trim().equals(value, ignoreCase = true) }
        }?.id
    }
}

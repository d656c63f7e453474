package unnamed

import androidx.lifecycle.ViewModel
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.flow.StateFlow

/**
 * View model of the agent switcher sheet: the agents the runtime holds for one link type (PC or
 * VPS), kept as the runtime updates them.
 */
class AgentSwitcherViewModel(linkType: RcLinkType) : ViewModel() {
    val agents: StateFlow<List<AgentVO>> = AccioWorkRuntime.getAgentsFlowFor(linkType)
}

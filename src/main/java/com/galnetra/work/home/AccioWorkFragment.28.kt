package com.galnetra.work.home

import android.alibaba.support.base.fragment.ParentBaseFragment
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

/**
 * Both pending types are data classes, so equality covers every field: two option submits
 * differing only in createdAtMs are unequal, and explicitPluginBindingId may be omitted.
 */
class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {

    // A question waiting to be submitted, with its link type, agent and plugin bindings.
    data class PendingSubmit(
        val question: String,
        val linkType: RcLinkType,
        val agent: AgentVO,
        val referencedPluginIds: List<String>,
        val explicitPluginBindingId: String? = null
    )

    // A chosen option waiting to be submitted, with the id of its agent and when it was created.
    data class PendingOptionSubmit(
        val question: String,
        val linkType: RcLinkType,
        val agentId: String,
        val createdAtMs: Long
    )

}

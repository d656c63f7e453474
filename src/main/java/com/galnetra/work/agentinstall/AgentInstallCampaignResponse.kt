/*
 * Campaign holder with id, name, src and content entries, each null until set.
 */
package com.galnetra.work.agentinstall

import androidx.annotation.Keep

@Keep
class AgentInstallCampaignResponse {
    var id: String? = null
    var name: String? = null
    var src: String? = null
    var content: List<AgentInstallContentResponse>? = null
}

/*
 * Mutable response holder with a show flag, exposure key and campaign, each null until set.
 */
package com.galnetra.work.agentinstall

import androidx.annotation.Keep

@Keep
class AgentInstallActiveResponse {
    var shouldShow: Boolean? = null
    var exposureKey: String? = null
    var campaign: AgentInstallCampaignResponse? = null
}

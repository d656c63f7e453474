/*
 * Content entry holder with title, content, image and cta list, each null until set.
 */
package com.galnetra.work.agentinstall

import androidx.annotation.Keep

@Keep
class AgentInstallContentResponse {
    var title: String? = null
    var content: String? = null
    var image: String? = null
    var ctaList: List<AgentInstallCtaResponse>? = null
}

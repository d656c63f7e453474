/*
 * Button holder with text, type, biz fields and a sort number, each null until set.
 */
package com.galnetra.work.agentinstall

import androidx.annotation.Keep

@Keep
class AgentInstallCtaResponse {
    var btnText: String? = null
    var btnType: String? = null
    var bizType: String? = null
    var bizValue: String? = null
    var bizParams: String? = null
    var sort: Int? = null
}

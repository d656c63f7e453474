package com.galnetra.work.aichat

import unnamed.AlibabaAuthBannerUpdate

/**
 * Function form of renderAlibabaAuthBanner, letting the activity's method serve as a banner update
 * callback.
 */
private class AlibabaAuthBannerFunction(
    private val receiver: AIChatActivity,
) : (AlibabaAuthBannerUpdate) -> Unit {

    override fun invoke(p1: AlibabaAuthBannerUpdate) {
        receiver.renderAlibabaAuthBanner(p1)
    }
}

/*
 * Wraps an AIChatActivity as a function value that hands each AuthBannerUpdate to its
 * renderAlibabaAuthBanner.
 */
package com.galnetra.work.aichat

import unnamed.AuthBannerUpdate

private class AlibabaAuthBannerFunction(
    private val receiver: AIChatActivity,
) : (AuthBannerUpdate) -> Unit {

    override fun invoke(p1: AuthBannerUpdate) {
        receiver.renderAlibabaAuthBanner(p1)
    }
}

/*
 * Maps login and subscription facts to a HomeGuideState by checks made in a fixed order, and
 * separately tests whether a team-space PC is active.
 */
package com.galnetra.work.home

import unnamed.AccioWorkHomeSubscriptionSnapshot as HomeSubscriptionSnapshot

// 根据登录与订阅情况计算首页引导入口的展示状态。
object GuideStateResolver {
    fun resolveGuide(
        hasAccountLogin: Boolean,
        subscriptionEnabled: Boolean,
        subscription: HomeSubscriptionSnapshot?,
        defaultGuideText: String,
    ): HomeGuideState {
        // Login is checked first, so a logged-out user gets Unavailable even when a subscription
        // exists.
        if (!hasAccountLogin) {
            return HomeGuideState.Unavailable
        }
        if (!subscriptionEnabled || subscription == null) {
            return HomeGuideState.Hidden
        }
        // Paid users get Credits whatever supportUpgrade says. Only free users whose plan can be
        // upgraded get UpgradeGuide.
        if (subscription.isPaidUser) {
            return HomeGuideState.Credits(subscription.remainingCredits)
        }
        if (!subscription.supportUpgrade) {
            return HomeGuideState.Hidden
        }
        return HomeGuideState.UpgradeGuide(defaultGuideText)
    }

    fun isTeamPcActive(isPcSelected: Boolean, isTeamSpace: Boolean): Boolean {
        return isPcSelected && isTeamSpace
    }
}

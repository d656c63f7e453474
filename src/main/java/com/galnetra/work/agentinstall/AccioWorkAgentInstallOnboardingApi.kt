package com.galnetra.work.agentinstall

import com.alibaba.intl.android.mtop.MtopException
import com.alibaba.intl.android.mtop.MtopResponseWrapper

/**
 * The two onboarding mtop calls (unnamed.AgentInstallOnboardingWorker sends them); parameter
 * names are the ones AgentInstallOnboardingRepository passes. Active takes a locale, no campaign.
 */
interface AccioWorkAgentInstallOnboardingApi {
    @Throws(MtopException::class)
    fun feedbackUserOnboarding(
        campaignIdValue: String?,
        actionValue: String?,
        srcValue: String?,
        deviceIdValue: String?,
        accioIdValue: String?,
        terminalTypeValue: String?,
        appVersionValue: String?,
    ): MtopResponseWrapper?

    @Throws(MtopException::class)
    fun queryUserOnboardingActive(
        srcValue: String?,
        deviceIdValue: String?,
        accioIdValue: String?,
        localeValue: String?,
        terminalTypeValue: String?,
        appVersionValue: String?,
    ): MtopResponseWrapper?
}

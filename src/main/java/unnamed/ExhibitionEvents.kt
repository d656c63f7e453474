/*
 * Sends onboarding exhibition analytics events through AgentInstallOnboardingTracker. Each report
 * method has its own event name constant. Its payload is a map of strings tagged with terminalType
 * "vps". Booleans and numbers are turned into strings with toString(), because the maps hold only
 * String values.
 */
package unnamed

import com.galnetra.work.agentinstall.AgentInstallOnboardingTracker

object ExhibitionEvents {
    /**
     * All event names share the :::accio_onboarding prefix, and each one is used by a single
     * report method below.
     */
    const val srcRecvEvent = ":::accio_onboarding.exhibition_src_recv"
    const val switchSuccEvent = ":::accio_onboarding.exhibition_switch_succ"
    const val switchDeferEvent = ":::accio_onboarding.exhibition_switch_defer"
    const val optionResolveEvent = ":::accio_onboarding.exhibition_option_resolve"
    const val optionClkEvent = ":::accio_onboarding.exhibition_option_clk"

    /**
     * The isExplicitScan flag is sent as "true" or "false", and is not a boolean.
     */
    fun reportSourceReceived(flowId: String, exhibitionCode: String, srcPrefix: String, isExplicitScan: Boolean) {
        AgentInstallOnboardingTracker.forwardEvent(
            srcRecvEvent,
            mapOf(
                "flowId" to flowId,
                "exhibitionCode" to exhibitionCode,
                "srcPrefix" to srcPrefix,
                "isExplicitScan" to isExplicitScan.toString(),
                "terminalType" to "vps",
            ),
        )
    }

    /**
     * elapsedMs goes out as a decimal string, so 1500L becomes "1500".
     */
    fun reportSwitchSucceeded(flowId: String, exhibitionCode: String, switched: Boolean, elapsedMs: Long) {
        AgentInstallOnboardingTracker.forwardEvent(
            switchSuccEvent,
            mapOf(
                "flowId" to flowId,
                "exhibitionCode" to exhibitionCode,
                "switched" to switched.toString(),
                "elapsedMs" to elapsedMs.toString(),
                "terminalType" to "vps",
            ),
        )
    }

    /**
     * retryCount is always included, so a first deferral sends "0" rather than leaving the key
     * out.
     */
    fun reportSwitchDeferred(flowId: String, exhibitionCode: String, reason: String, retryCount: Int) {
        AgentInstallOnboardingTracker.forwardEvent(
            switchDeferEvent,
            mapOf(
                "flowId" to flowId,
                "exhibitionCode" to exhibitionCode,
                "reason" to reason,
                "retryCount" to retryCount.toString(),
                "terminalType" to "vps",
            ),
        )
    }

    /**
     * result and optionId are passed through unchanged, and hasIntent is stringified.
     */
    fun reportOptionResolve(flowId: String, exhibitionCode: String, result: String, optionId: String, hasIntent: Boolean) {
        AgentInstallOnboardingTracker.forwardEvent(
            optionResolveEvent,
            mapOf(
                "flowId" to flowId,
                "exhibitionCode" to exhibitionCode,
                "result" to result,
                "optionId" to optionId,
                "hasIntent" to hasIntent.toString(),
                "terminalType" to "vps",
            ),
        )
    }

    /**
     * Unlike the other reports, this one carries no flowId or exhibitionCode and goes through
     * publishEvent instead of forwardEvent.
     */
    fun reportOptionClick(optionId: String, fromOptionId: String) {
        AgentInstallOnboardingTracker.publishEvent(
            optionClkEvent,
            mapOf(
                "optionId" to optionId,
                "fromOptionId" to fromOptionId,
                "terminalType" to "vps",
            ),
        )
    }
}

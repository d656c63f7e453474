/*
 * Turns login and pending-attribution flags into one scan decision; the checks run in order, so an
 * earlier match wins.
 */
package unnamed

import com.galnetra.work.agentinstall.AgentInstallScanLoginDecision

object AgentInstallScanLoginDecider {

    fun decide(
        isLoggedIn: Boolean,
        hasPendingAttribution: Boolean,
        loginPresentationRequested: Boolean,
        needlogin: Boolean,
    ): AgentInstallScanLoginDecision {
        if (!hasPendingAttribution) {
            return AgentInstallScanLoginDecision.IDLE
        }
        if (isLoggedIn) {
            return AgentInstallScanLoginDecision.QUERY_CAMPAIGN
        }
        // Logged out without needlogin only waits; with it, login is presented once, then waits
        // while a presentation is already requested.
        if (!needlogin) {
            return AgentInstallScanLoginDecision.WAIT_FOR_LOGIN
        }
        if (loginPresentationRequested) {
            return AgentInstallScanLoginDecision.WAIT_FOR_LOGIN
        }
        return AgentInstallScanLoginDecision.PRESENT_LOGIN
    }
}

/*
 * States that decide the next step of scan login before querying campaigns.
 */
package com.galnetra.work.agentinstall

enum class AgentInstallScanLoginDecision {
    IDLE,
    PRESENT_LOGIN,
    WAIT_FOR_LOGIN,
    QUERY_CAMPAIGN,
}

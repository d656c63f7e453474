/*
 * Feedback choices, each paired with the lowercase string held in wireValue.
 */
package com.galnetra.work.agentinstall

enum class AgentInstallFeedbackAction(
    val wireValue: String,
) {
    COMPLETE("complete"),
    CANCEL("cancel"),
}

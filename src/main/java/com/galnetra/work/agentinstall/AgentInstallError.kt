/*
 * Failure codes spanning install, login, VPS readiness, start, status checks, agent refresh,
 * lookup and opening.
 */
package com.galnetra.work.agentinstall

enum class AgentInstallError {
    MISSING_AGENT_ID,
    INSTALL_FAILED,
    INSTALL_CANCELLED,
    INSTALL_INTERRUPTED,
    ACTION_REQUIRED_UNSUPPORTED,
    UNKNOWN_INSTALL_STATE,
    LOGIN_REQUIRED,
    VPS_NOT_READY,
    START_FAILED,
    STATUS_FAILED,
    STATUS_TIMEOUT,
    AGENT_REFRESH_FAILED,
    AGENT_NOT_FOUND,
    AGENT_OPEN_FAILED,
}

/*
 * Lists the outcomes of a ready recovery check: report, query authoritative status, or one of
 * three skips.
 */
package com.galnetra.work.sdk.aichat.remote

enum class VpsReadyRecoveryDecision {
    REPORT_RECOVERED,
    QUERY_AUTHORITATIVE_STATUS,
    SKIP_NO_TERMINAL,
    SKIP_CYCLE_IN_FLIGHT,
    SKIP_NOT_READY,
}

/*
 * Sending is allowed only in the READY phase; every other phase returns false.
 */
package com.galnetra.work.aichat

import com.galnetra.work.link.LinkReadinessPhase
import unnamed.LinkReadinessState

internal suspend fun AIChatViewModel.isReadyForSend(readiness: LinkReadinessState): Boolean {
    return readiness.phase == LinkReadinessPhase.READY
}

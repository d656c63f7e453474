package com.galnetra.work.home

import kotlinx.coroutines.flow.Flow

/** Changes to the stored attribution decisions (a decision accepted, replaced or handled). */
internal object AttributionAgentDecisionNotifier {
    fun decisionEvents(): Flow<Unit> = WorkAttributionStore.updateFlow
}

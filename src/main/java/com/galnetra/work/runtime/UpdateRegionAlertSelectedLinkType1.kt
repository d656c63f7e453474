package com.galnetra.work.runtime

private suspend fun AccioWorkRuntime.updateRegionAlertSelectedLinkType1() {
    // Runs the region alert selection with the consistency probe enabled.
    updateRegionAlertSelection(instance, probeConsistency = true)
}

package com.galnetra.work.space

import unnamed.WorkspaceRuntimeTracker

/**
 * The space selector's presentation as telemetry follows it: set when the sheet is launched from
 * settings, otherwise taken from the first sheet that reaches a loaded catalog.
 */
@Volatile
internal var selectorPresentation: Pair<String, String>? = null

internal fun SpaceTelemetry.setPresentationId(presentationId: String) {
    selectorPresentation = "settings" to presentationId
}

/** Keeps the runtime tracker on the current flow and records the sheet's presentation unless one is set. */
internal fun SpaceTelemetry.ensureTracking(source: String, presentationId: String) {
    WorkspaceRuntimeTracker.flowId = flowId
    if (selectorPresentation == null) selectorPresentation = source to presentationId
}

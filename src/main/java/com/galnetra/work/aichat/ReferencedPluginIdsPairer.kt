/*
 * Builds the key pair that emitReferencedPlugins destructures, state key first, model id second.
 */
package com.galnetra.work.aichat

internal fun pairReferencedPluginIds(
    stateKey: String,
    currentModelId: String
): Pair<String, String> {
    return stateKey to currentModelId
}

/*
 * Builds the text key that scopes cached feature data to one environment, choosing its fields by
 * link type. It also supplies the trim-and-reject check that FeatureEnvironment constructors use
 * on their identifiers.
 */
package com.galnetra.work.feature

internal fun FeatureEnvironment.buildScopeKey(
    linkType: FeatureLinkType,
    includeEpoch: Boolean = false,
): String = when (linkType) {
    FeatureLinkType.PC -> {
        // The link type must match the environment subclass; a mismatch, such as a VpsEnvironment
        // passed with PC, throws instead of producing a key.
        val environment = this as? FeatureEnvironment.PcEnvironment
            ?: throw IllegalArgumentException("PC cache scope requires pcDeviceId")
        buildString {
            append("space:").append(environment.spaceKey)
            append("|pc_device:").append(environment.pcDeviceId)
            // With spaceKey "personal", pcDeviceId "d1", epoch 0 and includeEpoch true, this gives
            // "space:personal|pc_device:d1|epoch:0".
            if (includeEpoch) append("|epoch:").append(environment.epoch)
        }
    }
    FeatureLinkType.VPS -> {
        val environment = this as? FeatureEnvironment.VpsEnvironment
            ?: throw IllegalArgumentException("VPS cache scope requires teamId")
        buildString {
            append("team:").append(environment.teamId)
            // A null or blank storage key adds no segment, so it yields the same key as having no
            // storage key.
            val storageKey = environment.storageKey?.takeIf { !it.isBlank() }
            if (storageKey != null) append("|storage:").append(storageKey)
            if (includeEpoch) append("|epoch:").append(environment.epoch)
        }
    }
}

/** Returns the trimmed string, rejecting it when nothing is left after trimming. */
internal fun String.requireNotBlank(name: String): String {
    val trimmed = trim()
    require(trimmed.length > 0) { "$name must not be blank" }
    return trimmed
}

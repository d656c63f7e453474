package com.galnetra.work.feature

/**
 * Scope key whose epoch segment follows the link type: a PC scope carries its epoch, while a
 * non-PC scope takes the default form (no epoch) when [useDefaultForNonPc] is set.
 */
internal fun scopeKey(
    environment: FeatureEnvironment,
    linkType: FeatureLinkType,
    useDefaultForNonPc: Boolean = false,
): String = environment.buildScopeKey(
    linkType,
    includeEpoch = !(useDefaultForNonPc && linkType != FeatureLinkType.PC),
)

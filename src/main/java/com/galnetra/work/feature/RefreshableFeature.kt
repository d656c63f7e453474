/*
 * Enumerates the four refreshable features; each name also appears in FeatureKind.
 */
package com.galnetra.work.feature

enum class RefreshableFeature {
    AGENT,
    MODEL,
    PLUGIN,
    SKILL,
}

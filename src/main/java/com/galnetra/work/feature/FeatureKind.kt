/*
 * Enumerates kinds of feature data, from devices and agents to conversation counts.
 */
package com.galnetra.work.feature

enum class FeatureKind {
    DEVICE,
    AGENT,
    PLUGIN,
    SKILL,
    MODEL,
    PLUGIN_SELECTION,
    CONVERSATION,
    CONVERSATION_COUNT,
}

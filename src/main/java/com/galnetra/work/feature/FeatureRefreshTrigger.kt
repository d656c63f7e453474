/*
 * Lists the refresh triggers: environment bootstrap, panel openings, agent selection and app state
 * changes.
 */
package com.galnetra.work.feature

enum class FeatureRefreshTrigger {
    ENVIRONMENT_BOOTSTRAP,
    HOME_REAPPEARANCE,
    CHAT_ENTRY,
    AGENT_PANEL,
    MODEL_PANEL,
    PLUGIN_PANEL,
    SKILL_PANEL,
    AGENT_SELECTED,
    VPS_BECAME_ACTIVE,
    APP_FOREGROUND,
}

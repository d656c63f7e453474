/*
 * Declares a fixed set of tool categories, covering skill and plugin loading, file, shell, web,
 * browser, media, task, team, scheduling and prompt actions, plus a GENERIC entry.
 */
package com.galnetra.work.aichat.components.tools

enum class ToolAggregateCategory {
    SKILL_LOAD,
    PLUGIN_LOAD,
    FILE_SEARCH,
    MEMORY,
    FILE_EDIT,
    BASH,
    BASH_VERIFY,
    WEB,
    BROWSER_VIEW,
    BROWSER_ACT,
    IMAGE,
    SEE_IMAGE,
    VIDEO,
    SUPPLIER_SEARCH,
    LOCAL_DATA,
    TASK,
    SUBAGENT,
    SESSIONS_COORDINATE,
    TEAM_MANAGE,
    CRON,
    TIME,
    WEATHER,
    LISTEN,
    ASK_USER,
    PRESENT_FILES,
    COMPACTION,
    GENERIC,
}

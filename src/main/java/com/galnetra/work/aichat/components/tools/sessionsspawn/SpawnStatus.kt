package com.galnetra.work.aichat.components.tools.sessionsspawn

/** Outcome of a spawned sub-session (sessions_spawn tool call). */
enum class SpawnStatus {
    SUCCESS,
    FAILED,
    TIMEOUT,
    PAUSED,
}

package unnamed

/** Outcome of a spawned sub-session (sessions_spawn tool call). */
enum class SpawnStatus {
    SUCCESS,
    FAILED,
    TIMEOUT,
    PAUSED,
}

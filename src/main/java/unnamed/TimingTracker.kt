/*
 * Records a start time and the first time each stage is seen, then fills missing elapsed times on
 * install step params from the given now.
 */
package unnamed

/**
 * Tracks per-stage and total timing using an injected clock and applies results to install params.
 */
internal class TimingTracker {
  private var startMs: Long = -1L
  private val stageTimestamps: MutableMap<String, Long> = mutableMapOf()

  fun start(nowMs: Long) {
    startMs = nowMs
    stageTimestamps.clear()
  }

  fun markStage(stage: String, nowMs: Long) {
    if (stage.isBlank()) return
    if (!stageTimestamps.containsKey(stage)) {
      stageTimestamps[stage] = nowMs
    }
  }

  fun applyDurations(step: AgentInstallStepParams, nowMs: Long): AgentInstallStepParams {
    val totalMs = if (startMs >= 0L) (nowMs - startMs).coerceAtLeast(0L) else null
    // Example: start at 1000, stage marked at 1200, apply at 1500 gives stage 300 and total 500;
    // before start, total stays null and values already on step are kept.
    val stageMs = stageTimestamps[step.stage]?.let { (nowMs - it).coerceAtLeast(0L) }
    return step.copy(
      stageElapsedMs = step.stageElapsedMs ?: stageMs,
      totalElapsedMs = step.totalElapsedMs ?: totalMs
    )
  }

  fun reset() {
    startMs = -1L
    stageTimestamps.clear()
  }
}

/*
 * Reports connection probes for one connection cycle while the app is in the foreground.
 * startCycle records the cycle and asks the scheduler for one task delayed by intervalMs;
 * updateCycle patches stage, socket state and sandbox status; pause, finishCycle and reset cancel
 * the task. Mutable fields are only touched under lock, and a generation counter bumped on every
 * schedule and cancel lets a task that fires late see that it was superseded. Each accepted run
 * sends one map to reporter, logs its timing and hands any reporter error to reportFailure.
 */
package com.galnetra.work.sdk.aichat.remote

import android.os.SystemClock
import com.taobao.tao.log.TLog
import unnamed.DplLogger
import unnamed.UtTrackManager

class VpsConnectionProbeTracker(
    private val intervalMs: Long = DEFAULT_INTERVAL_MS,
    private val scheduler: VpsConnectionProbeScheduler = CoroutineVpsConnectionProbeScheduler(),
    private val reporter: (Map<String, String>) -> Unit = ::reportProbe,
    private val reportFailure: (Throwable) -> Unit = ::logFailure,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) {
    private val lock = Any()
    private var inForeground = false
    private var terminated = false
    /**
     * Sent as probeSeq. It rises each time a run gets as far as building its map, even if that run
     * is then dropped, and only reset clears it.
     */
    private var probeCount = 0L
    /**
     * A task runs only if the value it captured still matches: a task made at 3 is dropped once a
     * cancel moves the value to 4.
     */
    private var generation = 0L
    private var cycleContext: CycleContext? = null
    /**
     * While this is non-null no further task is scheduled, and only cancelProbe clears it.
     */
    private var probeTask: VpsConnectionProbeTask? = null

    fun startCycle(connectionCycleId: String, appInForeground: Boolean) {
        synchronized(lock) {
            // Once finishCycle has set terminated, only reset lets a cycle start again.
            if (connectionCycleId.isBlank() || terminated) return
            // A switch from foreground to background cancels the pending task; the cycle is still
            // recorded, but scheduleProbe then declines.
            if (inForeground && !appInForeground) {
                cancelProbe()
            }
            inForeground = appInForeground
            // The same id keeps its stage and fields, while a new id starts fresh at ready_start.
            if (cycleContext?.connectionCycleId != connectionCycleId) {
                cycleContext = CycleContext(connectionCycleId, STAGE_READY_START)
            }
            scheduleProbe()
        }
    }

    fun updateCycle(
        connectionCycleId: String? = null,
        stage: String? = null,
        connectionState: String? = null,
        sandboxStatus: String? = null
    ) {
        synchronized(lock) {
            val current = cycleContext ?: return
            // A null or blank id applies to the current cycle; any other id that differs is
            // ignored.
            if (connectionCycleId != null && !connectionCycleId.isBlank() && connectionCycleId != current.connectionCycleId) return
            // Blank connectionState or sandboxStatus keeps the old value. For stage only null
            // keeps it, so a blank stage overwrites.
            cycleContext = current.copy(
                connectionStage = stage ?: current.connectionStage,
                wsState = if (connectionState.isNullOrBlank()) current.wsState else connectionState,
                sandboxStatus = if (sandboxStatus.isNullOrBlank()) current.sandboxStatus else sandboxStatus
            )
        }
    }

    fun finishCycle(connectionCycleId: String) {
        synchronized(lock) {
            val current = cycleContext ?: return
            // A stale id leaves the active cycle running.
            if (connectionCycleId != current.connectionCycleId) return
            terminated = true
            cancelProbe()
        }
    }

    fun pause() {
        synchronized(lock) {
            if (!inForeground) return
            inForeground = false
            cancelProbe()
        }
    }

    fun resume() {
        synchronized(lock) {
            if (inForeground) return
            inForeground = true
            scheduleProbe()
        }
    }

    fun reset() {
        synchronized(lock) {
            // The next startCycle begins again with probeSeq 1; inForeground is kept as it was.
            cancelProbe()
            terminated = false
            probeCount = 0L
            cycleContext = null
        }
    }

    private fun scheduleProbe() {
        // At most one task is outstanding at a time.
        if (!inForeground || terminated || cycleContext == null || probeTask != null) return
        generation += 1L
        val taskGeneration = generation
        // The lambda captures its own generation so that runProbe can tell when it has been
        // cancelled.
        probeTask = scheduler.schedule(intervalMs) { runProbe(taskGeneration) }
    }

    private fun runProbe(taskGeneration: Long) {
        val cycle: CycleContext
        val params = synchronized(lock) {
            if (taskGeneration != generation || !inForeground || terminated) return
            val current = cycleContext ?: return
            probeCount += 1L
            cycle = current
            buildMap<String, String> {
                put(PROBE_SEQ_KEY, probeCount.toString())
                put(CONNECTION_CYCLE_ID_KEY, current.connectionCycleId)
                put(CONNECTION_STAGE_KEY, current.connectionStage)
                current.wsState?.let { put(WS_STATE_KEY, it) }
                current.sandboxStatus?.let { put(SANDBOX_STATUS_KEY, it) }
            }
        }
        // The probe may have been cancelled or superseded while the params were built
        val isCurrentProbe = synchronized(lock) {
            // The id check also catches a startCycle that switched cycles between the two locked
            // blocks without bumping generation.
            taskGeneration == generation &&
                inForeground &&
                !terminated &&
                cycleContext?.connectionCycleId == cycle.connectionCycleId
        }
        if (!isCurrentProbe) return
        // reporter runs outside the lock, so a slow report does not block the other methods, and
        // its exception is kept in result.
        val startMs = clock()
        val result = runCatching { reporter(params) }
        val endMs = clock()
        // Logging errors are swallowed, so they cannot skip the failure callback below.
        runCatching {
            TLog.logi(
                "AccioWork",
                LOG_TAG,
                "probe_report cycleId=${cycle.connectionCycleId} generation=$taskGeneration " +
                    "probeSeq=${params[PROBE_SEQ_KEY]} startMs=$startMs endMs=$endMs " +
                    "costMs=${endMs - startMs} success=${result.isSuccess}"
            )
        }
        // Only reporter errors reach reportFailure, and an exception from that callback is
        // swallowed too.
        result.exceptionOrNull()?.let { error ->
            runCatching { reportFailure(error) }
        }
    }

    /**
     * The bump happens even when there is no task, so a runProbe that has already started drops
     * its report.
     */
    private fun cancelProbe() {
        generation += 1L
        probeTask?.cancel()
        probeTask = null
    }

    /**
     * Immutable snapshot that updateCycle replaces through copy, so runProbe always reads one
     * consistent set of values.
     */
    data class CycleContext(
        val connectionCycleId: String,
        val connectionStage: String,
        val wsState: String? = null,
        val sandboxStatus: String? = null
    )

    companion object {
        const val DEFAULT_INTERVAL_MS = 2_000L

        const val LOG_TAG = "AccioWork-VpsConnectionProbe"
        const val PROBE_REPORT_EVENT = ":::accio_vps.connect_probe_exp"
        const val PROBE_SEQ_KEY = "probeSeq"
        const val CONNECTION_CYCLE_ID_KEY = "connectionCycleId"
        const val CONNECTION_STAGE_KEY = "connectionStage"
        const val WS_STATE_KEY = "wsState"
        const val SANDBOX_STATUS_KEY = "sandboxStatus"

        const val STAGE_READY_START = "ready_start"
        const val STAGE_PREPARE_SESSION = "prepare_session"
        const val STAGE_WS_CONNECT = "ws_connect"
        const val STAGE_SANDBOX_WARMING = "sandbox_warming"
        const val STAGE_CONNECTING = "connecting"
        const val STAGE_CONNECTED = "connected"
        const val STAGE_RECONNECTING = "reconnecting"
        const val STAGE_READY_TIMEOUT = "ready_timeout"
        const val STAGE_FAILED = "failed"
        const val STAGE_IDLE = "idle"
        const val STAGE_TERMINAL_FAIL = "terminal_fail"
        const val STAGE_TERMINAL_CANCEL = "terminal_cancel"

        private fun reportProbe(params: Map<String, String>) {
            // The tracker gets a mutable copy, so the map built in runProbe is left unchanged.
            UtTrackManager.instance.trackExposure(PROBE_REPORT_EVENT, params.toMutableMap())
        }

        private fun logFailure(error: Throwable) {
            DplLogger.logError(LOG_TAG, "connect probe report failed\n${error.stackTraceToString()}")
        }

    }
}

/*
 * Collects startup and rendering diagnostics for the chat activity and reports each lifecycle or
 * drawing stage as a tracking event. The activity gets an instance from create and drives it
 * through onCreate, recordRoute, attachRoot, onResume, onPause and destroy. View-tree listeners
 * count pre-draws and draws, and on API 29 and up a frame commit callback marks the first
 * committed frame. A ChatFrameWatchdog schedules timers on a shared single-thread scheduler and
 * calls reportTimeout when one fires. Every stage merges route fields, counters and the last view
 * snapshot into one map, which the companion wraps in a PageEvent for a shared EventTracker. The
 * first exception inside a guarded step disables the instance for the rest of the page.
 */
package com.galnetra.work.aichat

import android.alibaba.support.analytics.UTPageTrackInfo
import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.model.TrackMap
import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.galnetra.android.app.R
import com.galnetra.work.aichat.route.AIChatRoute
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSON
import com.taobao.orange.OrangeConfig
import com.taobao.tao.log.TLog
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import unnamed.PageEventTracker as EventTracker
import unnamed.PageEvent

/**
 * The constructor is private, so instances come only from create, which checks the remote switch,
 * reads the timeout and calls onCreate before returning.
 */
internal class ChatPageDiagnostics private constructor(
    activity: Activity,
    private val timeoutMs: Long,
) {
    /**
     * at is the elapsedRealtime when the stage was recorded; windowAt is when fields were last
     * collected from the window, or null if no collection has happened yet.
     */
    data class StageSnapshot(
        val stage: String,
        val at: Long,
        val fields: Map<String, String>,
        val windowAt: Long? = null,
    )
    /**
     * Held weakly so a diagnostics object that outlives its activity does not keep it in memory;
     * collectViewState simply adds no activity fields once it is gone.
     */
    private val activityRef = WeakReference(activity)
    private val createdAt = SystemClock.elapsedRealtime()
    /**
     * Distinguishes this object from other instances that share the same launch id, such as after
     * the activity is recreated.
     */
    private val pageInstanceId = UUID.randomUUID().toString()
    /**
     * Uses the chatLaunchId query parameter only if it parses as a UUID and normalises its text
     * form; a missing or malformed value falls back to a fresh random UUID, so the launch id is
     * never null.
     */
    private val pageId = runCatching {
        activity.intent
            ?.data
            ?.getQueryParameter(CHAT_LAUNCH_ID_KEY)
            ?.let { UUID.fromString(it).toString() }
    }.getOrNull()
        ?: UUID.randomUUID().toString()

    /**
     * These flags and counters are marked volatile because the reporting paths, including timeout
     * reports from the watchdog, may read them off the main thread.
     */
    @Volatile
    private var destroyed = false

    @Volatile
    private var disabled = false

    @Volatile
    private var drawCount = 0

    @Volatile
    private var preDrawCount = 0

    @Volatile
    private var cancelledPreDrawCount = 0

    @Volatile
    private var lastDrawAt = 0L

    @Volatile
    private var routeFields: Map<String, String> = emptyMap()

    /**
     * Seeded with the creation time so the first recorded stage gets a stageCostMs measured from
     * construction.
     */
    @Volatile
    private var lastStageSnapshot = StageSnapshot(CREATE_ENTER, createdAt, emptyMap())

    /**
     * Takes the values pending, unsupported_api, not_hardware_accelerated, registered,
     * registration_failed and committed, as set by registerFrameCommit and onFrameCommit.
     */
    @Volatile
    private var frameCommitStatus = "pending"

    private var rootView: View? = null
    private var rootObserver: ViewTreeObserver? = null
    private var frameCommitRegistered = false
    /**
     * Each scheduled task runs after timeoutMs on the shared scheduler thread, and the returned
     * Cancellation cancels the future without interrupting it; watchdog failures are reported
     * directly, not through runGuarded.
     */
    private val frameWatchdog =
        ChatFrameWatchdog(
            schedule = { task ->
                val future =
                    schedulerOf().schedule(
                        task,
                        timeoutMs,
                        TimeUnit.MILLISECONDS,
                    )
                object : ChatFrameWatchdog.Cancellation { override fun cancel() { future.cancel(false) } }
            },
            onTimeout = { phase -> reportTimeout(phase) },
            onFailure = { error ->
                reportStage(
                    WATCHDOG_UNAVAILABLE,
                    mapOf("errorType" to error.javaClass.name),
                )
            },
        )
    private val frameCommitCallback = Runnable { onFrameCommit() }
    /**
     * Only the first pre-draw does work: it tries the frame commit registration, in case the
     * attach callback did not register it, and takes a view snapshot.
     */
    private val preDrawListener =
        ViewTreeObserver.OnPreDrawListener {
            runGuarded {
                preDrawCount++
                if (preDrawCount == 1) {
                    rootView?.let(::registerFrameCommit)
                    recordStageSnapshot(FIRST_PRE_DRAW)
                }
            }
            // Returning true lets every draw continue; the listener only observes.
            true
        }
    /**
     * The first draw arms the frame watchdog at once but defers its stage record with a post, so
     * the snapshot work runs after the current draw pass.
     */
    private val drawListener =
        ViewTreeObserver.OnDrawListener {
            runGuarded {
                drawCount++
                lastDrawAt = SystemClock.elapsedRealtime()
                if (drawCount == 1) {
                    frameWatchdog.tryArmFrame()
                    postRecordStage(FIRST_DRAW)
                }
            }
        }
    private val attachListener =
        object : View.OnAttachStateChangeListener {
            // Attaching is the first moment the view can register a frame commit callback when
            // attachRoot ran before the root was in a window.
            override fun onViewAttachedToWindow(v: View) {
                runGuarded {
                    recordStageSnapshot(ROOT_ATTACHED)
                    registerFrameCommit(v)
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                // Goes through recordStage, so a detach that arrives after destroy or after
                // diagnostics were disabled is dropped.
                recordStage(ROOT_DETACHED)
            }
        }

    /**
     * Called once by create; it arms the draw watchdog before the first event so the timer covers
     * the time until the first draw.
     */
    fun onCreate(restored: Boolean) {
        runGuarded {
            frameWatchdog.tryArmDraw()
            reportStage(CREATE_ENTER, mapOf("restored" to restored.toString()))
        }
    }

    /**
     * The route fields are stored and prefixed to every later event, and because reportStage puts
     * route fields first, a stage field with the same key overrides them.
     */
    fun recordRoute(route: AIChatRoute) {
        runGuarded {
            routeFields =
                mapOf(
                    "rcLinkType" to route.linkType.name,
                    "routeMode" to route.resolveMode().name,
                    "queryLength" to route.question.orEmpty().length.toString(),
                    "attachmentCount" to route.initialAttachments.size.toString(),
                    "pluginCount" to route.referencedPluginIds.size.toString(),
                    "hasAgent" to route.agentId.isNullOrBlank().not().toString(),
                )
            // ROUTE_PARSED is not a snapshot stage, so it reuses the previous snapshot's fields
            // and windowAt.
            recordStageSnapshot(ROUTE_PARSED)
        }
    }

    /**
     * The observer is kept because a view's ViewTreeObserver can change when it attaches, and
     * destroy removes the listeners from both the kept and the current observer.
     */
    fun attachRoot(root: View) {
        runGuarded {
            rootView = root
            val observer = root.viewTreeObserver
            observer.addOnPreDrawListener(preDrawListener)
            observer.addOnDrawListener(drawListener)
            rootObserver = observer
            root.addOnAttachStateChangeListener(attachListener)
            // If the root is already attached, no attach callback will fire for that attach, so
            // registration is attempted here.
            if (root.isAttachedToWindow) {
                registerFrameCommit(root)
            }
        }
    }

    /**
     * Re-arms the draw timer that onPause cleared, so time spent in the background does not count
     * as a draw stall.
     */
    fun onResume() {
        runGuarded {
            frameWatchdog.tryArmDraw()
            recordStageSnapshot(RESUME)
        }
    }

    fun onPause() {
        runGuarded {
            frameWatchdog.tryClearDraw()
            recordStageSnapshot(PAUSE)
        }
    }

    /**
     * Idempotent; the DESTROY stage is recorded before destroyed is set because recordStage goes
     * through runGuarded, which returns early once destroyed is true.
     */
    fun destroy() {
        if (destroyed) {
            return
        }
        runCatching { frameWatchdog.close() }
        recordStage(DESTROY)
        destroyed = true
        runCatching {
            // Listeners may sit on both the kept observer and the view's current one;
            // listOfNotNull drops a null observer and getOrNull drops a failing lookup.
            val observers =
                listOfNotNull(
                    rootObserver,
                    runCatching { rootView?.viewTreeObserver }.getOrNull(),
                )
            observers.forEach { observer ->
                runCatching {
                    // Each removal has its own runCatching and isAlive check, so a dead observer
                    // or a failed removal does not skip the removals after it.
                    if (observer.isAlive) {
                        observer.removeOnPreDrawListener(preDrawListener)
                    }
                }
                runCatching {
                    if (observer.isAlive) {
                        observer.removeOnDrawListener(drawListener)
                    }
                }
                // Unregistering needs API 29 and is attempted only if registerFrameCommit actually
                // registered the callback.
                runCatching {
                    if (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        frameCommitRegistered &&
                        observer.isAlive
                    ) {
                        observer.unregisterFrameCommitCallback(frameCommitCallback)
                    }
                }
            }
            rootView?.removeOnAttachStateChangeListener(attachListener)
        }
        rootView = null
        rootObserver = null
        // Clearing the references leaves later snapshots without activity fields even if a posted
        // stage still runs.
        activityRef.clear()
    }

    /**
     * Later maps win on key clashes, so the counters override caller fields of the same name.
     * Example: createdAt 1000, now 1800, lastDrawAt 1500 gives elapsedMs 800 and sinceLastDrawMs
     * 300; before any draw, sinceLastDrawMs is -1.
     */
    private fun reportStage(stage: String, fields: Map<String, String>, mainStack: String? = null) {
        val now = SystemClock.elapsedRealtime()
        reportStage(
            pageId = CHAT_PAGE_ID,
            launchId = pageId,
            stage = stage,
            fields =
                routeFields +
                    fields +
                    mapOf(
                        "pageInstanceId" to pageInstanceId,
                        "elapsedMs" to (now - createdAt).toString(),
                        "preDrawCount" to preDrawCount.toString(),
                        "cancelledPreDrawCount" to cancelledPreDrawCount.toString(),
                        "drawCount" to drawCount.toString(),
                        "frameCommitStatus" to frameCommitStatus,
                        "sinceLastDrawMs" to (if (lastDrawAt == 0L) -1 else now - lastDrawAt).toString(),
                    ),
            mainStack = mainStack,
        )
    }

    /**
     * Stops the draw timer, then reports the exception with the last snapshot's fields so the
     * event shows the view state and stage that came before the failure.
     */
    fun reportException(error: Throwable) {
        runGuarded {
            frameWatchdog.tryClearDraw()
            val snapshot = lastStageSnapshot
            reportStage(
                EXCEPTION,
                snapshot.fields +
                    mapOf(
                        "lastStage" to snapshot.stage,
                        "errorType" to error.javaClass.name,
                    ),
            )
        }
    }

    // After the first failure, diagnostics stop for this page so they can never break it.
    private fun runGuarded(action: () -> Unit) {
        // Once destroyed or disabled, every guarded call becomes a no-op.
        if (destroyed || disabled) {
            return
        }
        // Any exception thrown by the action disables this instance and closes the watchdog so no
        // further timeouts are reported; the exception itself is swallowed.
        runCatching(action).onFailure {
            disabled = true
            runCatching { frameWatchdog.close() }
        }
    }

    /**
     * Counts only cancelled pre-draws and follows the same disable-on-failure rule as runGuarded
     * without using it.
     */
    fun recordCancelledPreDraw(cancelled: Boolean) {
        if (destroyed || disabled || !cancelled) {
            return
        }
        runCatching {
            cancelledPreDrawCount++
        }.onFailure {
            disabled = true
            runCatching { frameWatchdog.close() }
        }
    }

    /**
     * The guard runs when the post executes, so a stage posted before destroy is dropped if
     * destroy runs first.
     */
    private fun postRecordStage(stage: String) {
        handlerOf().post {
            runGuarded {
                recordStageSnapshot(stage)
            }
        }
    }

    /**
     * Snapshot stages collect fresh view state; other stages carry the previous fields and
     * windowAt forward. Example: previous at 2000 with windowAt 1500, then ROUTE_PARSED at 2300
     * gives stageCostMs 300 and snapshotAgeMs 800.
     */
    private fun recordStageSnapshot(stage: String, fields: Map<String, String> = emptyMap()) {
        val now = SystemClock.elapsedRealtime()
        val previous = lastStageSnapshot
        val isSnapshotStage = stage in SNAPSHOT_STAGES
        // A failing collection gives null and falls back to the previous fields; a gone activity
        // gives an empty map, which still counts as a fresh snapshot with windowAt set to now.
        val viewState = if (isSnapshotStage) runCatching(::collectViewState).getOrNull() else null
        val stageFields = viewState ?: previous.fields
        // snapshotAgeMs is -1 while no snapshot has been taken, because windowAt stays null.
        val snapshotAt = if (viewState != null) now else previous.windowAt
        lastStageSnapshot = StageSnapshot(stage, now, stageFields, snapshotAt)
        reportStage(
            stage = stage,
            fields =
                stageFields +
                    fields +
                    mapOf(
                        "stageCostMs" to (now - previous.at).toString(),
                        "snapshotAgeMs" to (snapshotAt?.let { now - it } ?: -1).toString(),
                    ),
        )
    }

    /**
     * Public entry for stages raised from outside this class, such as content_inflated or
     * window_focus, which are snapshot stages only because they are listed in SNAPSHOT_STAGES.
     */
    fun recordStage(stage: String, fields: Map<String, String> = emptyMap()) {
        runGuarded {
            recordStageSnapshot(stage, fields)
        }
    }

    /**
     * Runs at most once successfully. The early returns for an old API level or software rendering
     * do not set frameCommitRegistered, so a later attach or first pre-draw tries again and
     * rewrites the status.
     */
    private fun registerFrameCommit(view: View) {
        if (frameCommitRegistered) {
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            frameCommitStatus = "unsupported_api"
            return
        }
        if (!view.isHardwareAccelerated) {
            frameCommitStatus = "not_hardware_accelerated"
            return
        }
        frameCommitRegistered = true
        frameCommitStatus = "registered"
        // The watchdog is told a commit can be observed before registering, and told otherwise if
        // registration throws, so a failed registration does not leave the frame timer waiting for
        // a commit that cannot come.
        frameWatchdog.trySetObservable(true)
        runCatching {
            view.viewTreeObserver.registerFrameCommitCallback(frameCommitCallback)
        }.onFailure { error ->
            frameCommitStatus = "registration_failed"
            frameWatchdog.trySetObservable(false)
            recordStage(FRAME_COMMIT_UNAVAILABLE, mapOf("errorType" to error.javaClass.name))
        }
    }

    /**
     * Only records a stage when trySuspend returns true; the stage is posted so its view snapshot
     * is taken outside the commit callback.
     */
    private fun onFrameCommit() {
        runGuarded {
            if (frameWatchdog.trySuspend()) {
                frameCommitStatus = "committed"
                postRecordStage(FIRST_FRAME_COMMIT)
            }
        }
    }

    /**
     * Bypasses runGuarded and reports the main thread's state and its top 12 stack frames as
     * class.method:line entries joined by "|", along with the age of the last stage and of the
     * last snapshot.
     */
    private fun reportTimeout(phase: ChatFrameWatchdog.Phase) {
        val mainThread = Looper.getMainLooper().thread
        val snapshot = lastStageSnapshot
        reportStage(
            phase.eventStage,
            snapshot.fields +
                mapOf(
                    "lastStage" to snapshot.stage,
                    "snapshotAgeMs" to
                        (
                            snapshot.windowAt?.let {
                                SystemClock.elapsedRealtime() - it
                            } ?: -1
                            ).toString(),
                    "lastStageAgeMs" to (SystemClock.elapsedRealtime() - snapshot.at).toString(),
                    "mainThreadState" to mainThread.state.name,
                    "timeoutMs" to timeoutMs.toString(),
                    "timeoutPhase" to phase.name,
                ),
            mainStack =
                mainThread.stackTrace.take(12).joinToString("|") { frame ->
                    "${frame.className}.${frame.methodName}:${frame.lineNumber}"
                },
        )
    }

    /**
     * Returns an empty map once the activity has been collected. The IME entries appear only when
     * root insets are available, and each of the four named views adds fields only if findViewById
     * finds it.
     */
    private fun collectViewState(): Map<String, String> =
        buildMap {
            activityRef.get()?.let { activity ->
                val decorView = activity.window.decorView
                put("hasWindowFocus", decorView.hasWindowFocus().toString())
                put("finishing", activity.isFinishing.toString())
                put("changingConfiguration", activity.isChangingConfigurations.toString())
                put("windowFlags", activity.window.attributes.flags.toString())
                put("softInputMode", activity.window.attributes.softInputMode.toString())
                put("windowAlpha", activity.window.attributes.alpha.toString())
                put("hardwareAccelerated", decorView.isHardwareAccelerated.toString())
                put("uiMode", activity.resources.configuration.uiMode.toString())
                ViewCompat.getRootWindowInsets(decorView)?.let { insets ->
                    put("imeVisible", insets.isVisible(WindowInsetsCompat.Type.ime()).toString())
                    put("imeBottom", insets.getInsets(WindowInsetsCompat.Type.ime()).bottom.toString())
                }
                mapOf(
                    "root" to R.id.ll_root,
                    "title" to R.id.tv_task_name,
                    "composer" to R.id.compose_bar,
                    "messages" to R.id.rv_messages,
                ).forEach { (name, id) ->
                    activity.findViewById<View>(id)?.let { view ->
                        put("${name}Width", view.width.toString())
                        put("${name}Height", view.height.toString())
                        put("${name}Shown", view.isShown.toString())
                        put("${name}Alpha", view.alpha.toString())
                        put("${name}Visibility", view.visibility.toString())
                        // Attachment and vertical padding are recorded only for the root layout.
                        if (name == "root") {
                            put("rootAttached", view.isAttachedToWindow.toString())
                            put("rootPaddingTop", view.paddingTop.toString())
                            put("rootPaddingBottom", view.paddingBottom.toString())
                        }
                    }
                }
            }
        }

    companion object {
        private const val CREATE_ENTER = "create_enter"
        private const val FIRST_PRE_DRAW = "first_pre_draw"
        private const val FIRST_DRAW = "first_draw"
        private const val FIRST_FRAME_COMMIT = "first_frame_commit"
        private const val ROOT_ATTACHED = "root_attached"
        private const val RESUME = "resume"
        private const val PAUSE = "pause"
        private const val DESTROY = "destroy"
        private const val EXCEPTION = "exception"
        private const val ROOT_DETACHED = "root_detached"
        private const val ROUTE_PARSED = "route_parsed"
        private const val FRAME_COMMIT_UNAVAILABLE = "frame_commit_unavailable"
        private const val WATCHDOG_UNAVAILABLE = "watchdog_unavailable"

        // Stages that take a fresh snapshot of the window and view state.
        private val SNAPSHOT_STAGES =
            setOf(
                "content_inflated",
                "create_complete",
                FIRST_PRE_DRAW,
                FIRST_FRAME_COMMIT,
                "window_focus",
                "page_state",
                PAUSE,
                "stop",
                DESTROY,
            )

        const val CHAT_PAGE_ID = "accio_work_chat"
        const val HOME_PAGE_ID = "accio_work_home"
        const val CHAT_LAUNCH_ID_KEY = "chatLaunchId"
        const val DEFAULT_TIMEOUT_MS = 5_000L
        const val CONFIG_GROUP = "accio_work_config"

        /**
         * Shared by all instances and created on first use, so pages that never report create no
         * handler or threads.
         */
        private val mainHandler = lazy {
            Handler(Looper.getMainLooper())
        }
        /**
         * One daemon thread, so pending watchdog timers never keep the process alive;
         * removeOnCancelPolicy drops cancelled timers from the queue instead of keeping them until
         * their delay ends.
         */
        private val scheduler =
            lazy {
                ScheduledThreadPoolExecutor(1) { runnable ->
                    Thread(runnable, "chat-page-diagnostics").apply {
                        isDaemon = true
                    }
                }.apply {
                    removeOnCancelPolicy = true
                }
            }
        /**
         * A single daemon log thread that exits after 30 s idle because core timeout is allowed;
         * with 64 queued tasks, AbortPolicy makes execute throw RejectedExecutionException instead
         * of blocking the caller.
         */
        private val logExecutor =
            lazy {
                ThreadPoolExecutor(
                    1,
                    1,
                    30L,
                    TimeUnit.SECONDS,
                    ArrayBlockingQueue(64),
                    { runnable ->
                        Thread(runnable, "chat-page-log").apply {
                            isDaemon = true
                        }
                    },
                    ThreadPoolExecutor.AbortPolicy(),
                ).apply {
                    allowCoreThreadTimeOut(true)
                }
            }
        private val tracker =
            lazy {
                // Wires the tracker to the log executor and main handler; TLog gets every param
                // plus mainStack as JSON, while UT gets only allowlisted keys plus is_test_user
                // and source.
                EventTracker(
                    executeLog = { executorOf().execute(it) },
                    postMain = { handlerOf().post(it) },
                    logToTLog = { event ->
                        TLog.logw(
                            "AccioWork",
                            "ChatPage",
                            JSON.toJSONString(
                                event.mainStack?.let { event.params + ("mainStack" to it) } ?: event.params,
                            ),
                        )
                    },
                    sendToUt = { event ->
                        val utFields =
                            event.params
                                .filterKeys(allowedFields::contains)
                                .plus(
                                    mapOf(
                                        "is_test_user" to
                                            SourcingBase
                                                .getInstance()
                                                .runtimeContext
                                                .isDebug
                                                .toString(),
                                        "source" to "ACCIO_MOBILE",
                                    ),
                                )
                        BusinessTrackInterface.getInstance().onCustomEvent(
                            UTPageTrackInfo(event.pageId),
                            event.eventName,
                            TrackMap().addMapAll(utFields),
                        )
                    },
                )
            }

        // Only these keys are forwarded to UT; TLog receives every field.
        private val allowedFields =
            setOf(
                "schemaVersion",
                "targetPage",
                "pageId",
                "chatLaunchId",
                "pageInstanceId",
                "processId",
                "stage",
                "eventTime",
                "elapsedMs",
                "stageCostMs",
                "rcLinkType",
                "routeMode",
                "restored",
                "queryLength",
                "attachmentCount",
                "preDrawCount",
                "cancelledPreDrawCount",
                "drawCount",
                "sinceLastDrawMs",
                "hasWindowFocus",
                "hasFocus",
                "rootWidth",
                "rootHeight",
                "rootShown",
                "rootAlpha",
                "finishing",
                "changingConfiguration",
                "pageState",
                "lastStage",
                "snapshotAgeMs",
                "lastStageAgeMs",
                "mainThreadState",
                "timeoutMs",
                "errorType",
                "timeoutPhase",
                "frameCommitStatus",
                "tlogSubmitFailures",
                "utSubmitFailures",
                "tlogWriteFailures",
                "utWriteFailures",
            )

        private fun handlerOf(): Handler = mainHandler.value

        private fun executorOf(): ThreadPoolExecutor = logExecutor.value

        private fun trackerOf(): EventTracker = tracker.value

        private fun schedulerOf(): ScheduledThreadPoolExecutor = scheduler.value

        /**
         * Only the text false, after trimming and ignoring case, disables diagnostics; a missing
         * value, a null result or an exception while reading the config leaves them enabled, so "
         * FALSE " disables and "no" does not.
         */
        private fun isEnabled(): Boolean =
            runCatching {
                OrangeConfig
                    .getInstance()
                    .getConfig(CONFIG_GROUP, "chat_page_diagnostics_enable", "true")
                    ?.trim()
                    ?.lowercase()
                    .let { it != "false" }
            }.getOrDefault(true)

        /**
         * Clamps the remote value to 1000 to 60000 ms: "200" becomes 1000, "90000" becomes 60000,
         * and unparsable text or a failure gives DEFAULT_TIMEOUT_MS.
         */
        private fun getTimeoutMs(): Long =
            runCatching {
                OrangeConfig
                    .getInstance()
                    .getConfig(CONFIG_GROUP, "chat_page_diagnostics_timeout_ms", "5000")
                    ?.trim()
                    ?.toLongOrNull()
                    ?.coerceIn(1000L, 60_000L)
            }.getOrNull() ?: DEFAULT_TIMEOUT_MS

        /**
         * Returns null when diagnostics are switched off or when construction throws, so callers
         * must treat the result as optional.
         */
        fun create(activity: Activity, restored: Boolean): ChatPageDiagnostics? =
            runCatching {
                if (!isEnabled()) {
                    return@runCatching null
                }
                ChatPageDiagnostics(activity, getTimeoutMs()).also { diagnostics ->
                    diagnostics.onCreate(restored)
                }
            }.getOrNull()

        /**
         * Reports home page stages for a launch id without any instance state, using the same
         * switch and pipeline as the chat page.
         */
        fun reportHomeStage(launchId: String, stage: String, fields: Map<String, String> = emptyMap()) {
            if (!isEnabled()) {
                return
            }
            reportStage(HOME_PAGE_ID, launchId, stage, fields)
        }

        /**
         * Every failure, including a tracker that cannot be built or a rejected submit, is
         * swallowed inside runCatching, so reporting never throws to the caller.
         */
        private fun reportStage(
            pageId: String,
            launchId: String,
            stage: String,
            fields: Map<String, String>,
            mainStack: String? = null,
        ) {
            runCatching {
                val currentTracker = trackerOf()
                // The fixed fields come last and so override any caller fields with the same keys;
                // the failure counters are read from the tracker at build time.
                val payloadFields =
                    fields +
                        mapOf(
                            "schemaVersion" to "1",
                            "targetPage" to "aiChat",
                            "pageId" to pageId,
                            "chatLaunchId" to launchId,
                            "stage" to stage,
                            "eventTime" to System.currentTimeMillis().toString(),
                            "processId" to android.os.Process.myPid().toString(),
                            "tlogSubmitFailures" to currentTracker.tlogSubmitFailures.get().toString(),
                            "utSubmitFailures" to currentTracker.utSubmitFailures.get().toString(),
                            "tlogWriteFailures" to currentTracker.tlogWriteFailures.get().toString(),
                            "utWriteFailures" to currentTracker.utWriteFailures.get().toString(),
                        )
                // Stages in this set are sent under the fail event name and all others under the
                // success name, so the event name depends only on the stage string.
                val eventName =
                    if (stage in
                        setOf(
                            EXCEPTION,
                            "home_route_exception",
                            "draw_timeout",
                            "frame_commit_timeout",
                            FRAME_COMMIT_UNAVAILABLE,
                            WATCHDOG_UNAVAILABLE,
                        )
                    ) {
                        ":::accio_page.chat_stage_fail"
                    } else {
                        ":::accio_page.chat_stage_succ"
                    }
                currentTracker.submit(PageEvent(pageId, eventName, payloadFields, mainStack))
            }
        }
    }
}

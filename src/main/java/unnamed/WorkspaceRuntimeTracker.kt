/*
 * Keeps per-runtime scope parameters, catalog snapshots and sync decisions in memory and turns
 * their changes into numbered diagnostic events. updateScope and updateReady write runtimeParams.
 * buildContext flattens those parameters with the app runtime's values, the selected runtime and
 * flowId, and most record and publish calls send that context through emitEvent. Cached catalogs
 * are dropped when a runtime's scope token or revision changes, or all of them when the app scope
 * changes. SnapshotTrace freezes one context per refresh.
 */
package unnamed

import android.alibaba.support.analytics.UTPageTrackInfo
import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.model.TrackMap
import com.alibaba.fastjson.JSONObject
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import java.util.UUID

object WorkspaceRuntimeTracker {
    /**
     * Created once when the object loads and attached to every event by emitEvent.
     */
    val diagnosticSessionId = UUID.randomUUID().toString()
    /**
     * Gives each identity one random token for the object's lifetime, so the same identity always
     * yields the same scopeToken.
     */
    private val identityTokens = mutableMapOf<String, String>()
    private val runtimeParams = mutableMapOf<String, Map<String, String>>()
    /**
     * Incremented before use, so the first event carries eventSeq 1. It is never reset.
     */
    private var eventSequence = 0L

    private var selectedRuntime: String = "unknown"

    @Synchronized
    fun selectRuntime(runtime: String) {
        selectedRuntime = runtime
    }

    @Volatile
    var flowId: String = "unknown"

    /**
     * 诊断事件接收器；设置后事件交给它处理，不再经 BusinessTrack 上报。
     */
    @Volatile
    var eventSink: ((String, Map<String, String>) -> Unit)? = null

    /**
     * Holds the latest snapshot per runtime together with the ids it was published for.
     */
    private val catalogSnapshots = mutableMapOf<String, Map<String, String>>()
    private val catalogIds = mutableMapOf<String, List<String>>()
    private val syncDecisions = mutableMapOf<String, Map<String, String>>()

    /**
     * Later maps win on key clashes. For a runtime other than app, its own scopeToken (or unknown)
     * replaces the app's scopeToken copied in first, while appScopeToken keeps the app value.
     * runtime, selectedRuntime and flowId always come last.
     */
    @Synchronized
    fun buildContext(runtime: String): Map<String, String> {
        val app = runtimeParams["app"].orEmpty()
        val selected = listOf("scopeToken", "spaceKind", "scopeRevision", "ready")
            .associateWith { runtimeParams[runtime]?.get(it) ?: "unknown" }
        return app + mapOf(
            "appScopeToken" to (app["scopeToken"] ?: "unknown"),
            "appSpaceKind" to (app["spaceKind"] ?: "unknown"),
            "appScopeRevision" to (app["scopeRevision"] ?: "unknown"),
        ) + selected + mapOf(
            "runtime" to runtime,
            "selectedRuntime" to selectedRuntime,
            "flowId" to flowId,
        )
    }

    @Synchronized
    fun updateScope(
        runtime: String,
        identity: String,
        kind: String,
        revision: String,
        ready: Boolean,
        trigger: String,
    ) {
        val token = identityTokens.getOrPut(identity) { UUID.randomUUID().toString() }
        val next = mapOf(
            "scopeToken" to token,
            "spaceKind" to kind,
            "scopeRevision" to revision,
            "ready" to ready.toString(),
        )
        val previous = runtimeParams[runtime]
        // An identical repeat changes nothing and emits nothing.
        if (previous == next) return
        runtimeParams[runtime] = next
        // This is true on the first update as well, because previous is null. A change of only
        // kind or ready keeps the cached catalogs.
        if (previous?.get("scopeToken") != token || previous?.get("scopeRevision") != revision) {
            // A new app scope clears every runtime's catalog, not only the app's.
            if (runtime == "app") {
                catalogSnapshots.clear()
                catalogIds.clear()
            } else {
                catalogSnapshots.remove(runtime)
                catalogIds.remove(runtime)
            }
        }
        emitEvent(
            "context_change",
            buildContext(runtime) + mapOf(
                "trigger" to trigger,
                "previousScopeToken" to (previous?.get("scopeToken") ?: "unknown"),
                "previousScopeRevision" to (previous?.get("scopeRevision") ?: "unknown"),
            )
        )
    }

    @Synchronized
    fun recordSyncDecision(runtime: String, resolution: String, reason: String) {
        val event = buildContext(runtime) + mapOf(
            "resolution" to resolution,
            "reason" to reason,
        )
        // Because the event holds the full context, the same resolution and reason is reported
        // again after any context change.
        if (syncDecisions[runtime] == event) return
        syncDecisions[runtime] = event
        emitEvent("sync_decision", event)
    }

    @Synchronized
    fun emitEvent(event: String, params: Map<String, String>) {
        val eventName = ":::accio_space.$event"
        // The fixed keys are added last, so they override any caller parameter with the same name.
        val eventParams = params + mapOf(
            "schemaVersion" to "1",
            "diagnosticSessionId" to diagnosticSessionId,
            "eventSeq" to (++eventSequence).toString(),
            "eventName" to eventName,
            "sourcePage" to "page_work_space_runtime",
        )
        // When a sink is set, BusinessTrack is skipped. eventSeq is used up on either path.
        eventSink?.let {
            it.invoke(eventName, eventParams)
            return
        }
        // A BusinessTrack failure is swallowed. An exception thrown by the sink is not.
        runCatching {
            BusinessTrackInterface.getInstance().onCustomEvent(
                UTPageTrackInfo("page_work_space_runtime"),
                eventName,
                TrackMap().addMapAll(eventParams),
            )
        }
    }

    @Synchronized
    fun publishCatalog(
        runtime: String,
        ids: List<String>,
        source: String,
        trace: SnapshotTrace? = null,
    ) {
        // A trace's frozen context, including its refreshId, takes precedence over the current
        // context.
        val base = trace?.context ?: buildContext(runtime)
        val snapshot = base + mapOf(
            "snapshotId" to UUID.randomUUID().toString(),
            "stage" to "published",
            "feature" to "agent",
            "itemCount" to ids.size.toString(),
            "source" to source,
        )
        catalogSnapshots[runtime] = snapshot
        catalogIds[runtime] = ids.toList()
        emitEvent("catalog_update", snapshot)
    }

    @Synchronized
    fun updateReady(runtime: String, ready: Boolean) {
        // Does nothing when ready is unchanged. Otherwise only the ready key is replaced and the
        // rest of the scope is kept; for an unseen runtime, ready becomes the only entry.
        if (runtimeParams[runtime]?.get("ready") == ready.toString()) return
        runtimeParams[runtime] = runtimeParams[runtime].orEmpty() + mapOf("ready" to ready.toString())
        emitEvent("context_change", buildContext(runtime) + mapOf("trigger" to "readiness_changed"))
    }

    @Synchronized
    fun resolveCatalogSnapshot(
        runtime: String,
        boundIds: List<String>? = null,
    ): Map<String, String> {
        val snapshot = catalogSnapshots[runtime]
        // With no ids to compare, or nothing published, this returns the cached snapshot as is, or
        // the context tagged with snapshotId none and itemCount 0.
        if (boundIds == null || snapshot == null) {
            return snapshot ?: buildContext(runtime) + mapOf(
                "snapshotId" to "none",
                "itemCount" to "0",
            )
        }
        // List equality depends on order: bound ids [a, b] against stored [b, a] fall through to
        // unmatched.
        if (catalogIds[runtime] == boundIds) return snapshot
        return buildContext(runtime) + mapOf(
            "snapshotId" to "unmatched",
            "latestSnapshotId" to (snapshot["snapshotId"] ?: "none"),
            "itemCount" to (snapshot["itemCount"] ?: "0"),
        )
    }

    /**
     * Holds one refresh's context, fixed at creation except for a requestId added later.
     */
    class SnapshotTrace(base: Map<String, String>) {
        @Volatile
        var context: Map<String, String> = base + mapOf("refreshId" to UUID.randomUUID().toString())
            private set
        private val seenStages = mutableSetOf<String>()

        @Synchronized
        fun recordStage(stage: String, extra: Map<String, String> = emptyMap()) {
            // requestId is taken before the duplicate check, so a repeated stage still updates it.
            extra["requestId"]?.let { context = context + mapOf("requestId" to it) }
            // 同一阶段与来源的组合只上报一次
            if (!seenStages.add(stage + (extra["source"] ?: ""))) return
            // extra cannot override stage or feature, because they are added after it. This lock
            // stays held while emitEvent takes the tracker's lock.
            val event = if (stage == "discarded") "response_discard" else "catalog_update"
            emitEvent(event, context + extra + mapOf("stage" to stage, "feature" to (context["feature"] ?: "agent")))
        }
    }

    /** An agent-list page of [agentId] came with its envelope: the scope, language and envelope size are recorded. */
    @Synchronized
    fun recordAgentSnapshot(envelope: JSONObject, linkType: RcLinkType, agentId: String, scopeKey: String, language: String?) {
        emitEvent(
            "agent_snapshot",
            buildContext(linkType.name.lowercase()) + mapOf(
                "agentId" to agentId,
                "scopeKey" to scopeKey,
                "language" to (language ?: "unknown"),
                "envelopeSize" to envelope.size.toString(),
                "stage" to "received",
            ),
        )
    }

    /** The first agent-list page of [agentId] came without an envelope. */
    @Synchronized
    fun recordAgentSnapshotMissing(linkType: RcLinkType, agentId: String, scopeKey: String, language: String?) {
        emitEvent(
            "agent_snapshot",
            buildContext(linkType.name.lowercase()) + mapOf(
                "agentId" to agentId,
                "scopeKey" to scopeKey,
                "language" to (language ?: "unknown"),
                "stage" to "missing",
            ),
        )
    }

    /**
     * Not synchronized itself, though buildContext takes the lock. The trace keeps this context
     * even if scopes change later.
     */
    fun createTrace(runtime: String, feature: String = "agent"): SnapshotTrace {
        return SnapshotTrace(buildContext(runtime) + mapOf("feature" to feature))
    }
}

package unnamed

import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter

/** IDs and environment of one VPS prepare attempt inside a ready cycle. */
data class RemoteContext(
    val connectionCycleId: String,
    val prepareRequestId: String,
    val trigger: String,
    val envSnapshot: RemoteEventReporter.RcEnvSnapshot,
    val nextAction: String,
)

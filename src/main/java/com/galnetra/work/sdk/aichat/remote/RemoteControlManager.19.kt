package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.command.RcPairingService
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class RemoteControlManager(
  private val connectionSnapshotRepository: IConnectionSnapshotRepository = object : IConnectionSnapshotRepository {
    override val snapshot: StateFlow<ConnectionSnapshot> = MutableStateFlow(ConnectionSnapshot())
  },
  private val relayCommandTransport: IRelayCommandTransport = MockRelayCommandTransport,
  private val rcSessionStore: IRcSessionStore = InMemoryRcSessionStore(),
  private val clVpsBaseUrl: String? = null,
  private val clLegacyBaseUrl: String? = null,
  private val clVpsRegistrationTokenProvider: (suspend () -> String)? = null,
) {
  companion object

  private val requestCounter = AtomicLong(0L)
  private val vpsSessionService: VpsSessionService =
    VpsSessionService(rcSessionStore = rcSessionStore, clVpsBaseUrl = clVpsBaseUrl, clLegacyBaseUrl = clLegacyBaseUrl, clVpsRegistrationTokenProvider = clVpsRegistrationTokenProvider)
  private val pairingService = RcPairingService(rcSessionStore = rcSessionStore, vpsSessionService = vpsSessionService)
  private val seqWindowRegistry = SeqWindowRegistry()
  private val pendingHints = java.util.concurrent.ConcurrentHashMap<String, CompletableDeferred<SeqHintResult?>>()
  private val lazyDelegate = lazy { vpsSessionService }

  private var connectionEpoch: Long = 0L
  var onRemoteSpaceSnapshot: ((RemoteSpaceSnapshot) -> Unit)? = null
  var channelId: String = ""

  // ── VPS session lifecycle ──────────────────────────────────────────────────

  /**
   * 启动 VPS session 注册。
   */
  fun startVpsSessionWarmup(epoch: Long): Unit {
    pairingService.startVpsSessionWarmup(epoch)
  }

  suspend fun awaitSeqHintResult(timeoutMs: Long, send: suspend (String) -> Boolean): SeqHintResult? {
    // Each call gets a fresh UUID, so concurrent waits never share a pendingHints entry.
    val requestId = java.util.UUID.randomUUID().toString()
    val deferred = CompletableDeferred<SeqHintResult?>()
    // Register before sending so that a reply arriving while send() is still running finds its
    // deferred.
    pendingHints[requestId] = deferred
    val delivered = send(requestId)

    // The result may already have arrived while the request was being sent.
    if (deferred.isCompleted) {
      pendingHints.remove(requestId)
      return deferred.await()
    }
    // If the request was not delivered, no reply can come, so return null without waiting.
    if (!delivered) {
      pendingHints.remove(requestId)
      return null
    }

    // A timeout yields null, the same as a failed send or a null result. The entry is removed in
    // every path, so pendingHints does not grow.
    return withTimeoutOrNull(timeoutMs) { deferred.await() }.also {
      pendingHints.remove(requestId)
    }
  }

  /**
   * 发送 channel.start 命令。
   */
  suspend fun startChannel(channelId: String): Result<RemoteCommandResponse> {
    return sendCommand(command = "channel.start", params = mapOf("channelId" to channelId))
  }

  private suspend fun ensureVpsPairedSessionReady(): RemoteControlManager.Outcome {
    return pairingService.ensureVpsPairedSessionReady()
  }

  /**
   * 等待 warmup 结束并返回 session 是否就绪。
   *
   * 若当前有正在进行的 warmup Job，则 join 等待；整体超时 180 秒，超时返回 false。
   */
  suspend fun awaitVpsConnectionOperation(): Boolean {
    return withTimeoutOrNull(180_000L) {
      // If no warmup job is in flight, skip the join and go straight to settle().
      // Dispatchers.Main.immediate runs inline when the caller is already on the main thread.
      withContext(Dispatchers.Main.immediate) { pairingService.inFlight() }?.join()
      withContext(Dispatchers.Main.immediate) { pairingService.settle() }
    } ?: false
  }

  // DeviceSession means the paired session is ready. Skipped carries the reason and the error
  // instead.
  sealed class Outcome {
    class DeviceSession(val deviceId: Long, val sessionId: String) : Outcome()
    class Skipped(
      val skipReason: String,
      val error: RemoteCommandException,
    ) : Outcome()
  }
}

package com.galnetra.work.runtime

import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import kotlinx.coroutines.CoroutineScope
import unnamed.ComposePluginItem
import unnamed.JobFactory
import unnamed.Skill
import unnamed.n33

object AccioWorkRuntime {
  /**
   * 与 PC 端配对的状态。
   */
  internal sealed interface PairingState {
    data object Idle : PairingState

    data object Paired : PairingState

    /**
     * 需要对目标设备重新授权。
     */
    data class NeedAuth(val device: RcPcDevice) : PairingState

    /**
     * 已发起授权请求，等待用户在 PC 端确认校验码。
     */
    data class WaitingConfirm(
      val authRequestId: String,
      val verifyCode: String,
      val device: RcPcDevice,
    ) : PairingState

    /**
     * 配对失败，可附带建议的重试等待秒数。
     */
    data class Failed(
      val reason: String,
      val retryAfterSeconds: Long = 0L,
    ) : PairingState
  }


  /**
   * App 与 PC 区域不一致时的信息。
   */
  data class PcRegionMismatch(
    val appRegion: String,
    val pcRegion: String,
    val reason: String,
    val checkId: String,
    val message: String,
    val shouldPresentAlert: Boolean,
  )


  const val lastDeviceNameKey = "last_device_name"

  const val lastDevicePairedKey = "last_device_paired"

  const val conversationListRawPrefix = "conversation_list_raw_"

  const val bypassSandboxPrefix = "bypass_sandbox_"

  const val dateConvsPrefix = "date_convs_"

  const val conversationPageSize = 20

  /**
   * Must be assigned before its first read; Kotlin throws UninitializedPropertyAccessException on
   * any earlier access.
   */
  lateinit var pcManager: RemoteControlManager

  @JvmField
  val backgroundScope: CoroutineScope =
    CoroutineScope(JobFactory.newJob().plus(n33.e().a()))

  const val MAX_ITEMS = 20
  const val MAX_ATTEMPTS = 10


  /**
   * initial defaults to true; accountId and deviceId stay null unless the caller supplies them.
   */
  data class PcSpaceMismatch(
    val snapshot: RemoteSpaceSnapshot?,
    val initial: Boolean = true,
    val accountId: String? = null,
    val deviceId: String? = null,
  )


  /**
   * 插件列表缓存，带拉取时间。
   */
  data class PluginCacheEntry(
    val plugins: List<ComposePluginItem>,
    val fetchedAt: Long,
  )





  /**
   * Same shape as PluginCacheEntry; fetchedAt records when the skills list was fetched.
   */
  data class SkillCacheEntry(
    val skills: List<Skill>,
    val fetchedAt: Long,
  )

  /**
   * 已上报的账号、设备、会话及其空间快照。
   */
  data class ReportedSpace(
    val account: String,
    val device: String?,
    val session: String?,
    val space: RemoteSpaceSnapshot,
  )


}

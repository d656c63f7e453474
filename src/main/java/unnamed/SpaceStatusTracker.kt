/*
 * Produces log text about the App's chosen space and each connection link's runtime space, and
 * returns null when there is nothing new to report. Both message methods call updateAccount first,
 * so a change of account wipes the per-link caches and all deduplication restarts for the new
 * account. buildStatusMessage picks an action line from the flags, the link, the selected link and
 * any pending VPS space. It then drops the message if its signature matches the last one for that
 * link.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot

class SpaceStatusTracker {
    /**
     * This is the account the two caches belong to.
     */
    private var account: String? = null
    private val lastSpaceByLink = mutableMapOf<RcLinkType, String>()
    /**
     * This holds the last runtime space name reported for each link, and it drives the first-seen,
     * changed or unchanged header.
     */
    private val lastNamesByLink = mutableMapOf<RcLinkType, String>()

    fun describeChange(previous: AppSpaceState, state: AppSpaceState, source: String): String? {
        updateAccount(state.account)
        // A null account gives no message. The caches were already cleared by updateAccount if the
        // account changed.
        if (state.account == null) return null
        if (previous.account == state.account &&
            previous.spaceId == state.spaceId &&
            describeState(previous) == describeState(state)
        ) {
            return null
        }
        // After an account change, the previous space is not resolved. A fixed uninitialized label
        // is used instead.
        val from = if (previous.account == state.account) resolveSpaceName(previous.spaceId, previous) else "未初始化"
        return "App 空间：$from → ${resolveSpaceName(state.spaceId, state)}\n来源：$source；确认状态：${describeState(state)}"
    }

    /**
     * The branches are checked in order, so an unselected runtime wins over pcRestored.
     */
    fun describeState(state: AppSpaceState): String = when {
        !state.isRuntimeSelected -> "awaitingSelectedRuntime"
        state.isPcRestored -> "pcRestored"
        else -> "confirmed"
    }

    fun buildStatusMessage(
        state: AppSpaceState,
        link: RcLinkType,
        snapshot: RemoteSpaceSnapshot,
        deviceId: String?,
        selected: RcLinkType,
        pendingVps: AppSpaceId?,
        pendingRequiresSelectedVps: Boolean = false,
    ): String? {
        updateAccount(state.account)
        val runtimeName = resolveSpaceName(snapshot.identity, state, snapshot.teamName)
        val appName = resolveSpaceName(state.spaceId, state)
        val hasRuntimeIdentity = snapshot.identity == state.spaceId
        // The branches are checked top-down and the first match wins. For example, with link VPS,
        // selected PC, runtime selected, not pcRestored and pendingVps null, the VPS-records-only
        // branch is chosen even if the identities match.
        val action = when {
            state.isSwitching -> "App 主动切换中，暂不校准"
            !state.isRuntimeSelected && selected != link -> "后台空间暂不影响 App，等选中该连接方式后校准"
            link == RcLinkType.VPS && state.isPcRestored && selected == RcLinkType.PC -> {
                "后台空间暂不影响 App，等选中该连接方式后校准"
            }
            !state.isRuntimeSelected && state.isInitPending && link == RcLinkType.PC -> "App 空间尚未确认，按当前连接方式初始化"
            !state.isRuntimeSelected -> "等待用户确认 App 空间"
            link == RcLinkType.VPS && selected == RcLinkType.PC &&
                (pendingVps == null || pendingRequiresSelectedVps) -> {
                "后台 VPS 仅记录空间，不修改 App；切到云端后按 App 空间校准 VPS"
            }
            link == RcLinkType.VPS && pendingVps != null &&
                snapshot.identity != pendingVps -> "等待 VPS 完成 App 主动发起的空间切换"
            hasRuntimeIdentity -> "空间一致"
            link == RcLinkType.PC -> "将断开 PC，并暂停该设备自动重连"
            else -> "将 VPS 切换至 App 空间，App 空间不变"
        }
        val signature = "${state.account}|$deviceId|$runtimeName|$appName|$action"
        // The signature includes the action and the device, so a change in either one re-emits the
        // message even when the space names are the same.
        if (lastSpaceByLink[link] == signature) return null
        lastSpaceByLink[link] = signature

        // put returns the old value, which is null on a link's first message and after an account
        // reset.
        val previousName = lastNamesByLink.put(link, runtimeName)
        val header = when {
            previousName == null -> "${link.name} 首次收到空间：$runtimeName"
            previousName != runtimeName -> "${link.name} 空间变化：$previousName → $runtimeName"
            else -> "${link.name} 空间：$runtimeName"
        }
        return buildString {
            appendLine(header)
            appendLine("App：$appName")
            append("${link.name}/App ${if (hasRuntimeIdentity) "空间一致" else "空间不一致"}；")
            appendLine(action)
            append("设备：${deviceId ?: "未知"}")
        }
    }

    /**
     * Calling this with the same account does nothing. Any different value, including null, clears
     * both caches.
     */
    fun updateAccount(account: String?) {
        if (this.account == account) return
        this.account = account
        lastSpaceByLink.clear()
        lastNamesByLink.clear()
    }

    private fun resolveSpaceName(
        identity: AppSpaceId,
        state: AppSpaceState,
        runtimePrivateName: String? = null,
    ): String {
        // A null teamId means the personal space. Otherwise the name is taken from
        // runtimePrivateName, then from the matching entry in availableTeams, then from a fixed
        // fallback, and the team id is appended in full-width parentheses.
        if (identity.teamId == null) return "个人空间"
        val name = runtimePrivateName
            ?: state.availableTeams.firstOrNull { it.teamId == identity.teamId }?.teamName
            ?: "企业空间"
        return "$name（${identity.teamId}）"
    }
}

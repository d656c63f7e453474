/*
 * Remembers the last agent picked for each account, app space, link type and target, as a JSON
 * snapshot in private shared preferences. Every read, write and clear first builds a key through
 * buildKey. When no key can be built, reads return null and writes and clears do nothing.
 * saveLastAgent copies AgentVO fields into a Snapshot, and getLastAgent parses the snapshot back
 * for Snapshot.toAgentVO.
 */
package com.galnetra.work.session

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.Keep
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.alibaba.fastjson.JSON
import unnamed.AccountSession
import unnamed.AppSpaceManager

class LastAgentStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getLastAgent(linkType: RcLinkType): Snapshot? {
        val key = buildKey(linkType) ?: return null
        val raw = prefs.getString(key, null)?.takeIf { it.isNotBlank() } ?: return null
        // Malformed JSON yields null instead of throwing, and a parsed snapshot with a blank id is
        // also treated as absent.
        return runCatching { JSON.parseObject(raw, Snapshot::class.java) }
            .getOrNull()
            ?.takeIf { it.id.isNotBlank() }
    }

    fun saveLastAgent(linkType: RcLinkType, agent: AgentVO) {
        // An agent without a usable id is not saved, so any earlier snapshot under the same key
        // stays.
        val agentId = agent.id?.takeIf { it.isNotBlank() } ?: return
        val key = buildKey(linkType) ?: return
        val snapshot = Snapshot().apply {
            id = agentId
            name = agent.name
            avatar = agent.avatar
            avatarUrl = agent.avatarUrl
            dynamicAvatar = agent.dynamicAvatar
            dynamicAvatarHeaderImg = agent.dynamicAvatarHeaderImg
            agentType = agent.agentType
            templateId = agent.templateId
            requiredPluginIds = agent.requiredPluginIds
            pluginIds = agent.pluginIds
        }
        prefs.edit().putString(key, JSON.toJSONString(snapshot)).apply()
    }

    fun clearLastAgent(linkType: RcLinkType) {
        buildKey(linkType)?.let { prefs.edit().remove(it).apply() }
    }

    fun clearForAccount(accountId: String?) {
        val safeAccountId = accountId?.takeIf { it.isNotBlank() } ?: return
        // Matches keys from buildKey for this account across every space, link type and target;
        // for example, account a1 gives the prefix last_agent_a1_.
        val prefix = "last_agent_${safeAccountId}_"
        val editor = prefs.edit()
        // All removals go through one editor, so a single apply commits them.
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach(editor::remove)
        editor.apply()
    }

    // Keys are scoped by account, app space, link type and target (PC device or VPS);
    // no key exists while the account's space is switching.
    private fun buildKey(linkType: RcLinkType): String? {
        val accountId = AccountSession.getInstance().accountId?.takeIf { it.isNotBlank() } ?: return null
        val spaceState = AppSpaceManager.state.value
        // While this account's space is switching there is no key, so reads return null and saves
        // are skipped.
        if (spaceState.accountId == accountId && spaceState.isSwitching) return null
        // The space key comes from this account's selected space in the current state, else its
        // saved space, else personal.
        val snapshotState = spaceState.takeIf { it.accountId == accountId && it.isSelected }
        val spaceKey = snapshotState?.spaceId?.stableKey
            ?: AppSpaceManager.getSavedSpace(accountId)?.stableKey
            ?: SPACE_PERSONAL
        // PC entries are per device: the device state's id, else the target device id. Other link
        // types share the vps target, and a null or blank target means no key.
        val targetKey = if (linkType == RcLinkType.PC) {
            AccioWorkRuntime.run {
                deviceState.value?.deviceId?.toString() ?: pcManager.getTargetDeviceId()
            }
        } else {
            TARGET_VPS
        }?.takeIf { it.isNotBlank() } ?: return null
        // For example, account a1, space key s1, link type PC and device 42 give
        // last_agent_a1_s1_PC_42.
        return "$KEY_PREFIX${accountId}_${spaceKey}_${linkType.name}_$targetKey"
    }

    @Keep
    class Snapshot {
        var id: String = ""
        var name: String = ""
        var avatar: String? = null
        var avatarUrl: String? = null
        var dynamicAvatar: String? = null
        var dynamicAvatarHeaderImg: String? = null
        var agentType: String? = null
        var templateId: String? = null
        var requiredPluginIds: List<String>? = null
        var pluginIds: List<String>? = null

        fun toAgentVO(): AgentVO = AgentVO().apply {
            id = this@Snapshot.id
            name = this@Snapshot.name
            avatar = this@Snapshot.avatar
            avatarUrl = this@Snapshot.avatarUrl
            dynamicAvatar = this@Snapshot.dynamicAvatar
            dynamicAvatarHeaderImg = this@Snapshot.dynamicAvatarHeaderImg
            agentType = this@Snapshot.agentType
            templateId = this@Snapshot.templateId
            requiredPluginIds = this@Snapshot.requiredPluginIds
            pluginIds = this@Snapshot.pluginIds
        }
    }

    companion object {
        private const val PREFS_NAME = "accio_work_last_agent"
        private const val KEY_PREFIX = "last_agent_"
        private const val SPACE_PERSONAL = "personal"
        private const val TARGET_VPS = "vps"
    }
}

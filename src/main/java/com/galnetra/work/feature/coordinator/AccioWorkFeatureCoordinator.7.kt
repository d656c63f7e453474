package com.galnetra.work.feature.coordinator

import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.feature.FeatureSource
import com.galnetra.work.link.AccioWorkLinkCoordinator
import com.galnetra.work.link.LinkReason
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.remote.command.MetaManager
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.alibaba.fastjson.JSON
import kotlinx.coroutines.sync.Mutex
import unnamed.AiChatLinkResolver
import unnamed.ComposePluginItem
import unnamed.FeatureResultValidator
import unnamed.FeatureStateStore
import unnamed.ModelVO
import unnamed.PayloadItems
import unnamed.PluginListParser
import unnamed.SkillListParser
import unnamed.Skill

class AccioWorkFeatureCoordinator {
    private val linkCoordinator: AccioWorkLinkCoordinator = AccioWorkLinkCoordinator.instance
    private val metaManager: MetaManager = MetaManager.instance
    private val stateStore = FeatureStateStore()
    private val linkResolver = AiChatLinkResolver()
    private val refreshMutex = Mutex()
    private val cacheMutex = Mutex()
    private val deviceCoordinator = ListFeatureCoordinator<RcPcDevice>()
    private val agentCoordinator = ListFeatureCoordinator<AgentVO>()
    private val modelCoordinator = ListFeatureCoordinator<ModelVO>()
    private val skillCoordinator = ListFeatureCoordinator<Skill>()
    private val pluginCoordinator = ListFeatureCoordinator<ComposePluginItem>()
    private val conversationCoordinator = ListFeatureCoordinator<ConversationVO>()

    companion object {
        val listKeys: List<String> = listOf("list", "data", "items", "conversations", "result")
    }

    suspend fun refreshPlugins(linkType: RcLinkType): Result<List<ComposePluginItem>> {
        val key = stateStore.resolveKey(linkType, FeatureKind.PLUGIN)
        if (key != null) {
            // The epoch is captured before the refresh starts, so the check below can tell whether
            // the space changed while the fetch was running.
            val epoch = stateStore.getSpaceEpoch()
            // Plugins come from the command channel; on VPS the meta channel is a second source.
            return pluginCoordinator.refresh(
                key,
                ::decodePluginList,
                true,
                FeatureSource.COMMAND,
                {
                    // Socket, fetch or validation errors become a failed Result instead of
                    // throwing out of the refresh.
                    runCatching {
                        val linkContext = linkCoordinator.ensureWsReady(linkType, LinkReason.UNKNOWN)
                        val manager = linkContext.readManager()
                        val response = manager.fetchPluginList()
                        val dataList = PluginListParser.parsePluginList(
                            FeatureResultValidator.requireValidResult(response.data?.result, "plugin.list")
                        )
                        // The stored payload is the parsed list serialized again, so
                        // decodePluginList can read it back from the cache.
                        PayloadItems(dataList, toBytes(JSON.toJSONString(dataList)))
                    }
                },
                if (linkType == RcLinkType.VPS) {
                    {
                        runCatching {
                            val response = metaManager.queryPlugins("0", null)
                            val dataList = PluginListParser.parsePluginList(
                                FeatureResultValidator.requireValidListResult(response.dataRaw, "meta.plugin.list")
                            )
                            PayloadItems(dataList, toBytes(JSON.toJSONString(dataList)))
                        }
                    }
                } else null,
                {
                    // The refreshed result is current only while the space epoch is unchanged and
                    // the link still resolves to the same key.
                    stateStore.getSpaceEpoch() == epoch &&
                        stateStore.resolveKey(linkType, FeatureKind.PLUGIN) == key
                },
                onUpdate = { plugins, _ ->
                    AccioWorkRuntime.updatePlugins(linkType, plugins)
                }
            )
        }
        // No key for this link yet: use the stored payload, else fall back to a remote fetch.
        val fresh = loadWithCache({ stateStore.displayKey(linkType, FeatureKind.PLUGIN) }, ::decodePluginList)
            ?: return fetchRemoteFallback(FeatureKind.PLUGIN, linkType)
        // A key may have appeared while the cache was loading. In that case the keyed refresh path
        // owns the runtime update, so the cached list is not pushed.
        if (stateStore.resolveKey(linkType, FeatureKind.PLUGIN) == null) {
            AccioWorkRuntime.updatePlugins(linkType, fresh)
        }
        return Result.success(fresh)
    }

    fun decodeStringList(payload: ByteArray): List<String>? {
        return runCatching {
            PluginListParser.parsePluginIds(payload.decodePayload())
        }.getOrNull()
    }

    /**
     * Any decode or parse error yields null rather than an exception.
     */
    fun decodePluginList(payload: ByteArray): List<ComposePluginItem>? {
        return runCatching {
            PluginListParser.parsePluginList(payload.decodePayload())
        }.getOrNull()
    }

    /**
     * Only enabled skills are kept. If none are enabled, this returns an empty list, not null.
     */
    fun decodeFilteredItems(payload: ByteArray): List<Skill>? {
        return runCatching {
            SkillListParser.parseSkills(payload.decodePayload()).filter { it.isEnabled() }
        }.getOrNull()
    }
}

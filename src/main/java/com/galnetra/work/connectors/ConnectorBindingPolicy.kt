/*
 * Decides which connector providers, "alibaba" and "ali1688", an agent may bind. The decision
 * comes from the agent's identifiers, the plugin ids it references and an optional plugin catalog.
 * createPolicy normalizes every id, looks for the buyer-assistant sourcing plugin, and combines
 * that with resolveProvider to fill the providers list and the sourcing flag.
 */
package com.galnetra.work.connectors

import com.galnetra.work.runtime.vo.AgentVO
import unnamed.ComposePluginItem

data class ConnectorBindingPolicy(
    val providers: List<String>,
    val sourcing: Boolean
) {
    /**
     * Accepts "alibaba" unconditionally and any other provider only when sourcing is true. The
     * providers list is not consulted here.
     */
    fun supportsProvider(provider: String): Boolean {
        return provider == "alibaba" || sourcing
    }

    companion object {
        private const val ACCIO_BUYER_ASSISTANT_ID = "accio-com-buyer-assistant"
        private val ALIBABA_ASSISTANT_IDS = setOf(
            "alibaba-com-seller-assistant",
            "alibaba-com-ai-assistant",
            "alibaba-com-business-assistant",
        )

        private fun normalizeId(id: String): String {
            // The prefix is stripped after lowercasing, so " Local:X " becomes "x".
            return id.trim().lowercase().removePrefix("local:")
        }

        fun createPolicy(
            agent: AgentVO?,
            referencedPlugins: List<String>,
            catalog: List<ComposePluginItem> = emptyList()
        ): ConnectorBindingPolicy {
            // Merges the agent's required plugin ids with the referenced ones into one set, so
            // duplicates and case or prefix variants collapse.
            val referencedIds = ((agent?.requiredPluginIds ?: emptyList()) + referencedPlugins)
                .asSequence()
                .map(::normalizeId)
                .toSet()
            // Catalog plugins that are the buyer assistant and are referenced by the agent.
            val sourcingNames = catalog
                .filter { plugin -> listOf(plugin.id, plugin.manifestId, plugin.pluginCode).map(::normalizeId)
                    .filter(String::isNotEmpty)
                    .let { ids -> ids.contains(ACCIO_BUYER_ASSISTANT_ID) && ids.any(referencedIds::contains) } }
            val providers = mutableListOf<String>()
            // Sourcing holds when the buyer assistant is referenced directly or is matched through
            // the catalog.
            val hasSourcingPlugin = referencedIds.contains(ACCIO_BUYER_ASSISTANT_ID) || sourcingNames.isNotEmpty()
            val sourcingSupports1688 = sourcingNames.any(ComposePluginItem::supportsAli1688Authorization)
            val provider = resolveProvider(agent)
            // Any of three sources adds "alibaba": the resolved agent provider, a sourcing plugin,
            // or a referenced Alibaba assistant id. "alibaba" is always listed before "ali1688".
            if (provider == "alibaba" || hasSourcingPlugin || ALIBABA_ASSISTANT_IDS.any(referencedIds::contains)) {
                providers += "alibaba"
            }
            // "ali1688" needs one of three things: the resolved provider, a sourcing plugin that
            // supports 1688 authorization, or a referenced 1688 assistant id.
            if (provider == "ali1688" || (hasSourcingPlugin && sourcingSupports1688) || referencedIds.any { it in setOf("1688-seller-assistant", "1688-purchasing-assistant") }) {
                providers += "ali1688"
            }
            return ConnectorBindingPolicy(providers.toList(), hasSourcingPlugin)
        }

        /** Derives the provider from the agent's first identifier that names a known assistant. */
        fun resolveProvider(agent: AgentVO?): String? {
            // Fields are checked in order and null ones are skipped, so the first match wins. 1688
            // needs an exact id, while Alibaba ids match by prefix.
            listOfNotNull(agent?.id, agent?.agentType, agent?.templateId, agent?.sourcePluginId).forEach { raw ->
                val id = normalizeId(raw)
                when {
                    id == "1688-seller-assistant" -> return "ali1688"
                    ALIBABA_ASSISTANT_IDS.any { id.startsWith(it) } -> return "alibaba"
                }
            }
            return null
        }
    }

}

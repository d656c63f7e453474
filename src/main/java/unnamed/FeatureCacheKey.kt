/*
 * Builds cache keys for feature data from an account, a link type, a feature kind and an
 * environment. Each companion factory builds a canonical scope string and hands it to create,
 * which SHA-256 hashes the account, environment and scope. It then hashes the version, account
 * digest, link type, feature and scope digest together into the row key. Scoped factories add an
 * id segment to the environment's base scope, so keys for different agents, conversations or
 * groups differ while sharing one environment key.
 */
package unnamed

import com.galnetra.work.feature.FeatureEnvironment
import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.feature.FeatureLinkType
import com.galnetra.work.feature.buildScopeKey
import com.galnetra.work.feature.requireNotBlank
import com.galnetra.work.feature.scopeKey
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * Holds the digests and enums produced by create; cacheKey names the row, and the other fields
 * carry the parts it was derived from.
 */
class FeatureCacheKey(
    val cacheKey: String,
    val accountKey: String,
    val linkType: FeatureLinkType,
    val feature: FeatureKind,
    val environmentKey: String,
    val scopeKey: String,
) {
    internal companion object {
        /**
         * Both canonical strings are GLOBAL_KEY, so environmentKey stays the literal constant
         * rather than a digest; the scope is still hashed.
         */
        fun forDevice(accountId: String): FeatureCacheKey {
            return create(accountId, FeatureLinkType.PC, FeatureKind.DEVICE, GLOBAL_KEY, GLOBAL_KEY)
        }

        fun forFeature(
            accountId: String,
            linkType: FeatureLinkType,
            feature: FeatureKind,
            environment: FeatureEnvironment,
        ): FeatureCacheKey {
            // Only these four kinds may use the generic path; any other kind fails with
            // IllegalArgumentException naming the kind.
            require(feature == FeatureKind.AGENT || feature == FeatureKind.PLUGIN || feature == FeatureKind.MODEL || feature == FeatureKind.CONVERSATION) {
                "$feature requires its dedicated key factory"
            }
            val scopeKey = environment.buildScopeKey(linkType)
            return create(accountId, linkType, feature, scopeKey, scopeKey)
        }

        fun forAgent(
            accountId: String,
            linkType: FeatureLinkType,
            environment: FeatureEnvironment,
        ): FeatureCacheKey {
            // Unlike forFeature, the scope comes from the scopeKey helper called with
            // useDefaultForNonPc = true, and it serves as both the environment and the scope
            // string.
            val scopeKey = scopeKey(environment, linkType, useDefaultForNonPc = true)
            return create(accountId, linkType, FeatureKind.AGENT, scopeKey, scopeKey)
        }

        fun forPluginSelection(
            accountId: String,
            linkType: FeatureLinkType,
            environment: FeatureEnvironment,
            agentId: String,
        ): FeatureCacheKey {
            val baseScopeKey = environment.buildScopeKey(linkType)
            // The environment digest comes from the bare base scope, while the scope digest covers
            // "<base>|binding_agent:<agentId>".
            return create(
                accountId = accountId,
                linkType = linkType,
                feature = FeatureKind.PLUGIN_SELECTION,
                environmentCanonical = baseScopeKey,
                scopeCanonical = "$baseScopeKey|binding_agent:${agentId.requireNotBlank("agentId")}",
            )
        }

        fun forDraftAgent(
            accountId: String,
            linkType: FeatureLinkType,
            environment: FeatureEnvironment,
            agentId: String,
        ): FeatureCacheKey {
            val baseScopeKey = environment.buildScopeKey(linkType)
            val scopeKey = "$baseScopeKey|draft_agent:${agentId.requireNotBlank("agentId")}"
            // Uses PLUGIN_SELECTION like forPluginSelection but with a draft_agent segment, so the
            // two give different row keys for the same agent id.
            return create(accountId, linkType, FeatureKind.PLUGIN_SELECTION, baseScopeKey, scopeKey)
        }

        fun forConversation(
            accountId: String,
            linkType: FeatureLinkType,
            environment: FeatureEnvironment,
            conversationId: String,
        ): FeatureCacheKey {
            val baseScopeKey = environment.buildScopeKey(linkType)
            val scopeKey = "$baseScopeKey|conversation:${conversationId.requireNotBlank("conversationId")}"
            // The "conversation:" prefix keeps these PLUGIN_SELECTION scopes apart from the
            // agent-based ones.
            return create(accountId, linkType, FeatureKind.PLUGIN_SELECTION, baseScopeKey, scopeKey)
        }

        fun forSkill(
            accountId: String,
            linkType: FeatureLinkType,
            environment: FeatureEnvironment,
            agentId: String,
        ): FeatureCacheKey {
            val baseScopeKey = environment.buildScopeKey(linkType)
            val scopeKey = "$baseScopeKey|agent:${agentId.requireNotBlank("agentId")}"
            return create(accountId, linkType, FeatureKind.SKILL, baseScopeKey, scopeKey)
        }

        fun forConversationCount(
            accountId: String,
            linkType: FeatureLinkType,
            environment: FeatureEnvironment,
            group: String,
        ): FeatureCacheKey {
            val baseScopeKey = environment.buildScopeKey(linkType)
            // group is appended as given, without the requireNotBlank check that the other id
            // parameters go through.
            return create(
                accountId = accountId,
                linkType = linkType,
                feature = FeatureKind.CONVERSATION_COUNT,
                environmentCanonical = baseScopeKey,
                scopeCanonical = "$baseScopeKey|group:$group",
            )
        }

        private fun create(
            accountId: String,
            linkType: FeatureLinkType,
            feature: FeatureKind,
            environmentCanonical: String,
            scopeCanonical: String,
        ): FeatureCacheKey {
            val accountKey =
                sha256Hex("account:${accountId.requireNotBlank("accountId")}")
            // Only the exact GLOBAL_KEY string stays readable; any other environment string is
            // replaced by its digest.
            val environmentKey =
                if (environmentCanonical == GLOBAL_KEY) GLOBAL_KEY else sha256Hex(environmentCanonical)
            val scopeKey = sha256Hex(scopeCanonical)
            // The row key is the SHA-256 of "v1|<accountKey>|<linkType>|<feature>|<scopeKey>".
            // environmentKey is left out, but the scope string already embeds the base scope.
            // Changing VERSION changes every row key.
            val rowKey =
                sha256Hex(
                    listOf(
                        VERSION,
                        accountKey,
                        linkType.name,
                        feature.name,
                        scopeKey
                    ).joinToString("|")
                )
            return FeatureCacheKey(
                cacheKey = rowKey,
                accountKey = accountKey,
                linkType = linkType,
                feature = feature,
                environmentKey = environmentKey,
                scopeKey = scopeKey,
            )
        }

        /**
         * Each byte is masked to 0..255 and printed as two lowercase hex digits, which gives 64
         * characters for the 32-byte digest.
         */
        private fun sha256Hex(value: String): String =
            MessageDigest
                .getInstance("SHA-256")
                .digest(value.toByteArray(StandardCharsets.UTF_8))
                .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) }

        const val GLOBAL_KEY = "global"
        const val VERSION = "v1"
    }

}

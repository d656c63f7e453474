/*
 * Maps each refresh trigger to the set of features to reload. Bootstrap and chat entry ask for
 * agent, model and plugin data, and also for skills when an agent exists. Each panel trigger asks
 * only for its own feature, and the remaining triggers ask for nothing.
 */
package unnamed

import com.galnetra.work.feature.FeatureRefreshTrigger
import com.galnetra.work.feature.RefreshableFeature

internal object FeatureRefreshSelector {

    fun featuresFor(
        trigger: FeatureRefreshTrigger,
        hasAgent: Boolean,
    ): Set<RefreshableFeature> = when (trigger) {
        FeatureRefreshTrigger.ENVIRONMENT_BOOTSTRAP ->
            buildSet {
                add(RefreshableFeature.AGENT)
                add(RefreshableFeature.MODEL)
                add(RefreshableFeature.PLUGIN)
                if (hasAgent) add(RefreshableFeature.SKILL)
            }

        FeatureRefreshTrigger.CHAT_ENTRY ->
            buildSet {
                add(RefreshableFeature.AGENT)
                add(RefreshableFeature.MODEL)
                add(RefreshableFeature.PLUGIN)
                if (hasAgent) add(RefreshableFeature.SKILL)
            }

        FeatureRefreshTrigger.AGENT_PANEL ->
            setOf(RefreshableFeature.AGENT)

        FeatureRefreshTrigger.MODEL_PANEL ->
            setOf(RefreshableFeature.MODEL)

        FeatureRefreshTrigger.PLUGIN_PANEL ->
            setOf(RefreshableFeature.PLUGIN)

        // Without an agent these triggers return an empty set rather than failing; e.g.
        // AGENT_SELECTED with hasAgent false yields {}.
        FeatureRefreshTrigger.SKILL_PANEL,
        FeatureRefreshTrigger.AGENT_SELECTED -> when {
            hasAgent -> setOf(RefreshableFeature.SKILL)
            else -> emptySet()
        }

        // These triggers refresh nothing. The when has no else branch, so any new trigger value
        // must be handled here.
        FeatureRefreshTrigger.HOME_REAPPEARANCE,
        FeatureRefreshTrigger.VPS_BECAME_ACTIVE,
        FeatureRefreshTrigger.APP_FOREGROUND -> emptySet()
    }
}

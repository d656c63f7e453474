/*
 * Sends onboarding task-panel analytics events, and every event carries one shared parameter map
 * with a random exposure id made once per instance. trackPanelExposure must come first, because it
 * sets active and card exposure and panel close are ignored until then. Each card id is reported
 * as exposed at most once, and the close event fires at most once per instance.
 */
package unnamed

internal class OnboardingTracker(config: ChatConfig, componentName: String, rcLinkType: String) {
    val cards: List<HomeTaskCard> = config.cards
    private val commonParams: Map<String, String> = mapOf(
        "componentName" to componentName,
        "exposureId" to java.util.UUID.randomUUID().toString(),
        "rcLinkType" to rcLinkType,
        "cardCount" to cards.size.toString(),
        "agentCount" to cards.map<HomeTaskCard, String>(HomeTaskCard::agentKey).distinct().size.toString(),
        "layout" to if (config.isCompactLayout()) "compact" else "large"
    )

    val exposedCardIds = linkedSetOf<String>()
    var active = false
    var closed = false

    fun trackPanelExposure() {
        if (!active) {
            active = true
            Analytics.track(
                ":::accio_onboarding.task_panel_exp",
                2201,
                commonParams
            )
        }
    }

    fun trackCardExposure(card: HomeTaskCard) {
        // Set add returns false for a card id that was already reported, so repeats are skipped.
        // While inactive, the id is not recorded.
        if (!active || !exposedCardIds.add(card.cardId)) return
        Analytics.track(
            ":::accio_onboarding.home_card_exp",
            2201,
            buildCardParams(card)
        )
    }

    /**
     * Records exposure first, then adds a fresh actionId and returns the same params that were
     * sent.
     */
    fun trackCardClick(card: HomeTaskCard): Map<String, String> {
        trackCardExposure(card)
        val params = buildCardParams(card) + mapOf("actionId" to java.util.UUID.randomUUID().toString())
        Analytics.track(":::accio_onboarding.home_card_clk", 2101, params)
        return params
    }

    fun trackPanelClose(reason: String) {
        if (!active || closed) return
        closed = true
        // Maps the reason to a close type. For example, "back" gives "user", and any unlisted
        // reason gives "system".
        val closeType = when (reason) {
            "task" -> "task"
            "outside", "back", "close", "later", "swipe" -> "user"
            else -> "system"
        }
        Analytics.track(
            ":::accio_onboarding.task_panel_close",
            2901,
            commonParams + mapOf("closeType" to closeType, "reason" to reason)
        )
    }

    /**
     * Position is one-based, so a card missing from cards gets indexOf -1 and therefore position
     * 0.
     */
    fun buildCardParams(card: HomeTaskCard): Map<String, String> {
        val extra = mutableMapOf(
            "cardId" to card.cardId,
            "cardPosition" to (cards.indexOf(card) + 1).toString(),
            "agentKey" to card.agentKey,
            "isFree" to card.isFree.toString()
        )
        // skillId is added only when it is non-null and not blank.
        card.skillId
            ?.takeIf(String::isNotBlank)
            ?.let { extra["skillId"] = it }
        return commonParams + extra
    }

    fun getCommonParams(): Map<String, String> {
        return commonParams
    }

    companion object {
        fun trackTaskLaunchFail(
            commonParams: Map<String, String>,
            errorCode: String,
            stage: String
        ) {
            Analytics.track(
                ":::accio_onboarding.task_launch_fail",
                2901,
                commonParams + mapOf("errorCode" to errorCode, "stage" to stage)
            )
        }
    }
}

package unnamed

/**
 * The dynamic copy of the Work home for one language: the free daily credits panel, the top-right
 * subscription promotion and the subscription notice; each is null when its position is absent.
 */
data class DynamicCopyResult(
    val freeCreditsPanel: AccioWorkFreeDailyCreditsPanel?,
    val topRightPromotion: PromotionTopRight?,
    val subscriptionNotice: PromotionNotice?,
) {
    companion object {
        fun empty(): DynamicCopyResult = DynamicCopyResult(null, null, null)
    }
}

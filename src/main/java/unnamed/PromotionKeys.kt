package unnamed

/**
 * 促销相关的 key。
 */
internal object PromotionKeys {
    /** 免费每日积分面板 */
    const val freeDailyCreditsPanel = "free_daily_credits_panel"

    /** 右上角订阅促销入口 */
    const val topRightPromotion = "app_subscription_promotion_topright"

    /** 订阅促销通知 */
    const val promotionNotice = "app_subscription_promotion_notice"

    /** Promotion state key of one account, home selection and onboarding variant: "a|s|v". */
    fun build(accountId: String, selectionKey: String, variantKey: String): String =
        accountId + "|" + selectionKey + "|" + variantKey
}

/*
 * Loads remote display copy for three fixed position keys and turns it into a DynamicCopyResult.
 * loadCopies gets the payload from fetchDynamicCopyJson, which sends the current runtime language
 * and the keys as a JSON array string through the injected api. It then hands the same JSON text
 * to three parser calls, one per panel.
 */
package unnamed

import com.galnetra.work.home.dynamiccopy.AccioWorkDynamicCopyApi
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSON
import com.alibaba.intl.android.mtop.MtopException

internal class DynamicCopyRepository(
    private val api: AccioWorkDynamicCopyApi = DynamicCopyApiWorker(),
) {
    @Throws(MtopException::class)
    fun loadCopies(): DynamicCopyResult {
        // A missing or failed response yields DynamicCopyResult.empty() and no parsing is
        // attempted.
        val json = fetchDynamicCopyJson(
            positionKeys = listOf(
                "free_daily_credits_panel",
                "app_subscription_promotion_topright",
                "app_subscription_promotion_notice",
            ),
        ) ?: return DynamicCopyResult.empty()

        val parser = PromotionPanelParser
        return DynamicCopyResult(
            freeCreditsPanel = parser.parseFreeCreditsPanel(json),
            topRightPromotion = parser.parseTopRightPromotion(json),
            subscriptionNotice = parser.parseSubscriptionNotice(json),
        )
    }

    @Throws(MtopException::class)
    fun fetchDynamicCopyJson(positionKeys: List<String>): String? {
        val response = api.queryDynamicCopy(
            SourcingBase.getInstance().runtimeContext.currentLanguage,
            JSON.toJSONString(positionKeys),
        )
        // A null response and one not flagged as successful both map to null. A MtopException from
        // the api call propagates to the caller.
        return if (response == null || !response.isApiSuccess) {
            null
        } else {
            response.dataJsonObject?.toString()
        }
    }

    private companion object {
        private const val TAG = "AccioDynamicCopy"
    }
}

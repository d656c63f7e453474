package android.alibaba.member.subscription.price

import android.alibaba.member.subscription.billing.SubscriptionBillingClient
import android.alibaba.member.subscription.data.model.Plan
import android.alibaba.member.subscription.data.model.PlansPayload
import com.galnetra.android.app.R
import com.android.billingclient.api.ProductDetails
import java.math.BigDecimal
import java.math.RoundingMode
import unnamed.AppUtils
import unnamed.DplLogger
import unnamed.ProductQueryResult

/**
 * Default implementation of price replacement logic using Google Play Billing.
 *
 * Key responsibilities:
 * 1. Extract product IDs from plans config
 * 2. Query real-time prices from Google Play (via SubscriptionBillingClient)
 * 3. Match prices to plans
 * 4. Apply ANNUALLY cycle logic: monthly price = annual price / 12
 * 5. Return updated plans payload
 */
class DefaultPlanPriceReplaceHelper(
    private val billingClient: SubscriptionBillingClient
) : IPlanPricePlaceHelper {

    companion object {
        private const val TAG = "DefaultPlanPriceReplaceHelper"
    }

    override fun replacePrice(
        originalPayload: PlansPayload,
        callback: IPlanPricePlaceHelper.PriceReplaceCallback
    ) {
        // Guard: skip if no plans to process
        val plans = originalPayload.plans
        // Nothing to price is reported as success with the unchanged payload, not as a failure.
        if (plans.isNullOrEmpty()) {
            DplLogger.logError(TAG, "Plans payload is empty")
            callback.onSuccess(originalPayload)
            return
        }

        // Step 1: Extract productIds from plans
        val productIds = extractProductIds(plans)
        // Plans without usable productIds also count as success, with no store query made.
        if (productIds.isEmpty()) {
            DplLogger.logError(TAG, "No productIds found in plans")
            callback.onSuccess(originalPayload)
            return
        }

        // Step 2: Query prices from Google Play
        billingClient.queryProductList(productIds) { queryResult ->
            handleQueryResult(originalPayload, callback, queryResult)
        }
    }

    /**
     * Handle Google Play query result and map prices to plans.
     */
    private fun handleQueryResult(
        originalPayload: PlansPayload,
        callback: IPlanPricePlaceHelper.PriceReplaceCallback,
        queryResult: ProductQueryResult
    ) {
        // A successful query that returns no products is treated as a failure. The failure
        // callback still receives the original payload so the caller can show configured prices.
        if (queryResult.isSuccess && queryResult.productDetailsList.isNotEmpty()) {
            val updatedPayload = mapPricesToPayload(
                originalPayload,
                queryResult.productDetailsList
            )
            callback.onSuccess(updatedPayload)
        } else {
            // Failure: query failed or no products returned
            val errorMessage = "Google Play query failed" +
                    (queryResult.billingResult?.let { ": ${it.a()}" } ?: "")
            DplLogger.logError(TAG, errorMessage)
            callback.onFailure(originalPayload, errorMessage)
        }
    }

    /**
     * Extract distinct, non-empty base productIds from plans.
     */
    private fun extractProductIds(plans: List<Plan>): List<String> {
        // Null ids are dropped and base ids deduplicated, so "pro#monthly" and "pro#annual" query
        // "pro" once.
        return plans
            .mapNotNull { plan ->
                val productId = plan.productId ?: return@mapNotNull null
                // Strip the base plan suffix after "#"
                stripBasePlan(productId)
            }
            .filter { it.isNotEmpty() }
            .distinct()
    }

    /**
     * Extract base productId: the part before the first "#", if any.
     */
    private fun stripBasePlan(productId: String): String {
        return if (productId.contains("#")) {
            // Splits at the first "#": "pro#annual" gives "pro", and "#annual" gives "", which the
            // caller filters out.
            productId.split("#")[0]
        } else {
            productId
        }
    }

    /**
     * Map Google Play prices to plans and return updated payload.
     *
     * Handles ANNUALLY cycle special logic:
     * - Actual subscription price: use real price from store
     * - Per-month price: annual price / 12
     */
    private fun mapPricesToPayload(
        originalPayload: PlansPayload,
        productDetailsList: List<ProductDetails>
    ): PlansPayload {
        // Build map: productId -> ProductDetails
        val productDetailsMap = productDetailsList.associateBy { it.productId }

        // Create a new payload with updated plans
        val updatedPayload = copyPayload(originalPayload)

        // Apply prices to each plan
        updatedPayload.plans?.forEach { plan ->
            val productId = plan.productId ?: return@forEach
            val baseProductId = stripBasePlan(productId)
            // Plans whose base id the store did not return keep their copied configured values.
            val productDetails = productDetailsMap[baseProductId] ?: return@forEach

            // Apply real price and calculate monthly price for ANNUALLY cycle
            applyPriceToPlan(plan, productDetails)
        }

        return updatedPayload
    }

    /**
     * Apply price from ProductDetails to a plan and handle ANNUALLY cycle logic.
     */
    private fun applyPriceToPlan(
        plan: Plan,
        productDetails: ProductDetails
    ) {
        // The offer of the plan's base plan (else the first offer) and its last, recurring pricing
        // phase are used. A plan with neither keeps its configured price.
        val basePlanId = plan.productId?.split("#")?.getOrNull(1).orEmpty()
        val subscriptionOffer = productDetails.subscriptionOfferDetails
            ?.firstOrNull { basePlanId.isNotEmpty() && it.a() == basePlanId }
            ?: getFirstSubscriptionOffer(productDetails) ?: run {
            DplLogger.logError(TAG, "No subscription offer found: ${plan.productId}")
            return
        }

        val pricingPhase = getFirstPricingPhase(subscriptionOffer) ?: run {
            DplLogger.logError(TAG, "No pricing phase found: ${plan.productId}")
            return
        }

        val priceStr = pricingPhase.formattedPrice
        val priceCurrency = pricingPhase.priceCurrencyCode
        val priceAmountMicros = pricingPhase.priceAmountMicros

        // Split the formatted price into a leading letter prefix and the rest
        val (currencyCode, amount) = splitCurrencyAndAmount(priceStr)

        // Cycle is matched case-insensitively; a null or other cycle leaves the plan unchanged.
        when (plan.cycle?.uppercase()) {
            "MONTHLY" -> {
                // Simple case: use real price as-is
                plan.priceStr = amount
                // amount is the formatted price minus its letter prefix, e.g. "US$19.99" gives
                // "$19.99".
                plan.currencyStr = "$priceCurrency ${AppUtils.getAppString(R.string.accio_subscription_per_month)}"
            }

            "ANNUALLY" -> {
                try {
                    // Calculate monthly price: annual price / 12
                    val monthlyPrice = formatMonthlyPrice(priceAmountMicros)
                    // Symbol part of the amount, up to its first digit
                    val amountSymbol = amount.takeWhile { !it.isDigit() }

                    // Use real price for payment (annual)
                    plan.priceStr = amount
                    plan.currencyStr = "$priceCurrency ${AppUtils.getAppString(R.string.accio_subscription_per_year)}"
                    // Update description with calculated per-month price
                    plan.description = "$amountSymbol$monthlyPrice $priceCurrency ${AppUtils.getAppString(R.string.accio_subscription_per_month)}"
                } catch (e: Exception) {
                    DplLogger.logDebug(TAG, "Error replacing ANNUALLY price: ${plan.productId}, $e")
                }
            }

            else -> {
                // Leave plans with unknown cycles as-is
            }
        }
    }

    /**
     * Get first subscription offer from ProductDetails.
     */
    private fun getFirstSubscriptionOffer(
        productDetails: ProductDetails
    ): ProductDetails.SubscriptionOfferDetails? {
        return productDetails.subscriptionOfferDetails?.firstOrNull()
    }

    /**
     * Get the last (regular recurring) pricing phase from subscription offer.
     */
    private fun getFirstPricingPhase(
        subscriptionOffer: ProductDetails.SubscriptionOfferDetails
    ): ProductDetails.PricingPhase? {
        return subscriptionOffer.pricingPhases.pricingPhaseList.lastOrNull()
    }

    /**
     * Split formatted price string at the last non-alphanumeric character before the first digit.
     * Example: "US$19.99" -> ("US", "$19.99"); without such a prefix -> ("", formattedPrice)
     */
    private fun splitCurrencyAndAmount(formattedPrice: String): Pair<String, String> {
        // Empty input yields two empty strings.
        if (formattedPrice.isEmpty()) return Pair("", "")

        // Find first digit
        var firstDigitIndex = -1
        for (i in formattedPrice.indices) {
            if (formattedPrice[i].isDigit()) {
                firstDigitIndex = i
                break
            }
        }

        // No prefix is split off when there is no digit (-1) or the string starts with one (0).
        if (firstDigitIndex <= 0) {
            return Pair("", formattedPrice)
        }

        val beforeDigit = formattedPrice.substring(0, firstDigitIndex)
        val fromDigit = formattedPrice.substring(firstDigitIndex)

        // Find last non-alphanumeric character (look backwards from beforeDigit)
        var currencyStart = -1
        // The last non-alphanumeric character before the first digit starts the amount. "US$19.99"
        // gives ("US", "$19.99") and "€19" gives ("", "€19"). With "R$ 19", the space is that
        // character, giving ("R$", " 19").
        for (i in beforeDigit.indices.reversed()) {
            if (!beforeDigit[i].isLetterOrDigit()) {
                currencyStart = i
                break
            }
        }

        return if (currencyStart >= 0) {
            val currency = beforeDigit.substring(0, currencyStart)
            val prefix = beforeDigit.substring(currencyStart)
            Pair(currency, prefix + fromDigit)
        } else {
            // A prefix of letters only, e.g. "USD19", is not split.
            Pair("", formattedPrice)
        }
    }

    /**
     * Calculate monthly price from annual price for ANNUALLY cycle.
     * Formula: monthly price = annual price (in micros) / 12, with 1 decimal place precision
     */
    private fun formatMonthlyPrice(priceAmountMicros: Long): String {
        return try {
            // Division by 10^6 always terminates, so the unscaled divide cannot throw for
            // non-terminating decimals.
            val annualPrice = BigDecimal(priceAmountMicros).divide(BigDecimal(1_000_000))
            // Rounds to one decimal, half up: 119.99 / 12 = 9.99916… gives "10.0".
            annualPrice.divide(BigDecimal(12), 1, RoundingMode.HALF_UP).toString()
        } catch (e: Exception) {
            // On any error the description shows "0.0" instead of aborting the annual price
            // update.
            DplLogger.logDebug(TAG, "Error calculating monthly price: $e")
            "0.0"
        }
    }

    /**
     * Create a copy of PlansPayload.
     * Note: Plans use mutable fields, so we create new instances.
     */
    private fun copyPayload(original: PlansPayload): PlansPayload {
        val copiedPlans = original.plans?.map { copyPlan(it) }
        return PlansPayload().apply {
            this.annuallyDiscount = original.annuallyDiscount
            this.monthlyDiscount = original.monthlyDiscount
            this.defaultCycle = original.defaultCycle
            this.plans = copiedPlans
        }
    }

    /**
     * Create a copy of Plan by copying all fields.
     */
    private fun copyPlan(original: Plan): Plan {
        val copy = Plan()
        copy.planId = original.planId
        copy.productId = original.productId
        copy.planName = original.planName
        copy.planType = original.planType
        copy.cycle = original.cycle
        copy.priceStr = original.priceStr
        copy.currencyStr = original.currencyStr
        copy.description = original.description
        copy.recommended = original.recommended
        copy.popular = original.popular
        copy.actionType = original.actionType
        copy.buttonText = original.buttonText
        copy.features = original.features
        copy.retention = original.retention
        copy.targetTitle = original.targetTitle
        return copy
    }
}

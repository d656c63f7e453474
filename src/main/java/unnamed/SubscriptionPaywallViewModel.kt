/*
 * Backs a subscription paywall: it loads plans and current membership through a
 * SubscriptionRepository, picks a plan type and billing cycle via PlanCatalog, and publishes
 * plans, selection, feature models and loading, purchasing and verifying flags as LiveData.
 * initRepository has to run first, since every repository call is skipped while the repository is
 * null. subscribePlan starts a CN purchase whose callbacks are matched against requestSeq. The
 * payment query then runs through ScheduledQueryDebouncer on the main handler, and its result ends
 * verification. One-shot results are read and cleared with the consume methods.
 */
package unnamed

import android.alibaba.member.subscription.data.model.Plan
import android.alibaba.member.subscription.data.model.PlansPayload
import android.alibaba.member.subscription.data.model.SubscriptionCNResult
import android.alibaba.member.subscription.data.repository.DefaultSubscriptionRepository
import android.alibaba.member.subscription.data.repository.SubscriptionRepository
import android.alibaba.member.subscription.price.IPlanPricePlaceHelper
import android.alibaba.member.subscription.ui.model.SubscriptionFeatureModel
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase

class SubscriptionPaywallViewModel : ViewModel() {

    // No-op.
    private fun logDebug(message: String) {
    }

    private val _plansData = MutableLiveData<PlansPayload?>()
    val plansLiveData: LiveData<PlansPayload?> = _plansData

    private val _subscriptionData = MutableLiveData<MembershipInfo?>()
    val subscriptionLiveData: LiveData<MembershipInfo?> = _subscriptionData

    private val _planTypeData = MutableLiveData<String?>()
    val planTypeLiveData: LiveData<String?> = _planTypeData

    private val _cycleData = MutableLiveData<String?>()
    val cycleLiveData: LiveData<String?> = _cycleData

    private val _selectedPlanData = MutableLiveData<Plan?>()
    val selectedPlanLiveData: LiveData<Plan?> = _selectedPlanData

    private val _featuresData = MutableLiveData<List<FeatureItem>?>()
    val featuresLiveData: LiveData<List<FeatureItem>?> = _featuresData

    private val _featureModelsData = MutableLiveData<List<SubscriptionFeatureModel>>()
    val featureModelsLiveData: LiveData<List<SubscriptionFeatureModel>> = _featureModelsData

    private val _selectionLoadingData = MutableLiveData(false)
    val selectionLoadingLiveData: LiveData<Boolean> = _selectionLoadingData

    /**
     * Starts true so a loading state shows before any data; only applyPlans on a non-cache result
     * or onPlansError sets it false, so a cache miss alone leaves it true.
     */
    private val _plansLoadingData = MutableLiveData(true)
    val plansLoadingLiveData: LiveData<Boolean> = _plansLoadingData

    private val _purchasingData = MutableLiveData(false)
    val purchasingLiveData: LiveData<Boolean> = _purchasingData

    private val _verifyingData = MutableLiveData(false)
    val verifyingLiveData: LiveData<Boolean> = _verifyingData

    /** One-shot event: CN subscribe response. */
    private val _cnResultData = MutableLiveData<SubscriptionCNResult?>()
    val cnResultLiveData: LiveData<SubscriptionCNResult?> = _cnResultData

    /** Trigger event: verification/retry result. */
    private val _verificationResultData = MutableLiveData<Boolean?>()
    val verificationResultLiveData: LiveData<Boolean?> = _verificationResultData

    /**
     * Bumped by subscribePlan and reset; SubscribeCallback keeps the value it was created with and
     * drops its response when they differ, so answers to superseded requests or ones sent before
     * reset are ignored.
     */
    private var requestSeq: Long = 0

    private var repository: SubscriptionRepository? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pendingPlanId: String? = null
    /**
     * The lambdas give the scheduler delayed posting and removal on the main handler, an uptime
     * clock, the payment query for a plan id, and the handler for its final result.
     */
    val retryScheduler: ScheduledQueryDebouncer = ScheduledQueryDebouncer(
        { runnable, delayMillis -> mainHandler.postDelayed(runnable, delayMillis) },
        { runnable -> mainHandler.removeCallbacks(runnable) },
        { SystemClock.uptimeMillis() },
        { planId, callback -> repository?.queryPaymentCN(planId, PaymentQueryCallback(callback)) },
        { success ->
            if (success) purchaseSucceeded = true
            // Every result, success or failure, ends verifying and purchasing; only success
            // latches purchaseSucceeded, which then makes subscribePlan return early.
            _verifyingData.value = false
            setPurchasing(false)
            _verificationResultData.value = success
        }
    )
    /**
     * Not cleared by reset; only setPurchaseSucceeded or a failed verification result can leave it
     * false.
     */
    private var purchaseSucceeded: Boolean = false
    /**
     * Holds the indexed plans that supply preferred cycles, next plan types and the plan for a
     * type and cycle pair.
     */
    val planHelper = PlanCatalog()

    // Entry params and plan payload flags
    var from: String = ""
        private set
    var traceId: String = ""
        private set
    private var discountCode: String? = null
    var annuallyDiscount: String? = null
        private set
    var isForbiddenCountry: Boolean = false
        private set

    /**
     * Returns the pending result and sets the value to null so it is handled once; observers are
     * therefore also notified with null and must skip it.
     */
    fun consumeCnResult(): SubscriptionCNResult? = _cnResultData.value?.also { _cnResultData.value = null }

    fun setPurchasing(value: Boolean) {
        _purchasingData.value = value
    }

    /**
     * Same one-shot pattern as consumeCnResult: returns null when nothing is pending, otherwise
     * clears the value after reading it.
     */
    fun consumeVerificationResult(): Boolean? = _verificationResultData.value?.also {
        _verificationResultData.value = null
    }

    var upgradeAnnually: Boolean = false
        private set

    /**
     * Stores the entry parameters used by tracking and the network plan request, and replaces any
     * earlier repository on each call.
     */
    fun initRepository(
        context: Context,
        priceCalculator: IPlanPricePlaceHelper?,
        from: String,
        traceId: String,
        discountCode: String?,
        upgradeAnnually: Boolean = false
    ) {
        this.from = from
        this.traceId = traceId
        this.discountCode = discountCode
        this.upgradeAnnually = upgradeAnnually
        repository = if (priceCalculator != null) {
            DefaultSubscriptionRepository(context, priceCalculator)
        } else {
            DefaultSubscriptionRepository(context)
        }
    }

    /**
     * Issues the status, cache and network requests back to back without waiting for any of them,
     * so callbacks can arrive in any order; autoSelectPlan reads whatever membership has arrived
     * by then.
     */
    fun loadPlans() {
        _plansLoadingData.value = true
        
        // Track Get Plans performance
        val cacheStartTime = SystemClock.elapsedRealtime()
        
        // First load current status
        repository?.getCurrentStatus(false, object : SubscriptionRepository.Callback<MembershipInfo> {
            override fun onSuccess(payload: MembershipInfo) {
                applySubscription(payload)
            }

            // On failure the membership stays as it was, null on a first load, which isFreePlan
            // treats as free.
            override fun onError(message: String) {
                // ignore
            }
        })

        // Try cache first
        repository?.getPlansFromCache(object : SubscriptionRepository.Callback<PlansPayload> {
            override fun onSuccess(payload: PlansPayload) {
                // isCache is true so an empty cached payload cannot overwrite state or clear the
                // loading flag.
                applyPlans(payload, true)
                val costTime = SystemClock.elapsedRealtime() - cacheStartTime
                DplLogger.logVerbose(
                    LOG_TAG, 
                    "Track: Get plans from cache - success, costTime=$costTime ms, discountCode=$discountCode"
                )
                // Across the three tracking calls the two flags are (true, true) for cache
                // success, (false, true) for network success and (false, false) with the message
                // for network failure.
                SubscriptionTracker.trackGetPlans(
                    true,
                    true,
                    costTime,
                    null,
                    from,
                    traceId
                )
            }

            // A cache failure changes nothing; the network result decides the loading state.
            override fun onError(message: String) {
                // ignore
            }
        })

        // Separate start time, so the network cost excludes time spent issuing the status and
        // cache requests.
        val networkStartTime = SystemClock.elapsedRealtime()

        // Then fetch network
        repository?.getPlans(discountCode, object : SubscriptionRepository.Callback<PlansPayload> {
            override fun onSuccess(payload: PlansPayload) {
                // Applied even after cached plans; valid plans re-run autoSelectPlan, so a
                // selection the user made from the cached plans can be replaced.
                applyPlans(payload)
                val costTime = SystemClock.elapsedRealtime() - networkStartTime
                DplLogger.logVerbose(
                    LOG_TAG, 
                    "Track: Get plans from network - success, costTime=$costTime ms, discountCode=$discountCode"
                )
                SubscriptionTracker.trackGetPlans(
                    false,
                    true,
                    costTime,
                    null,
                    from,
                    traceId
                )
            }

            override fun onError(message: String) {
                // Clears loading but keeps any plans already shown from the cache.
                onPlansError(message)
                val costTime = SystemClock.elapsedRealtime() - networkStartTime
                DplLogger.logDebug(
                    LOG_TAG, 
                    "Track: Get plans from network - failed, error=$message, costTime=$costTime ms, discountCode=$discountCode"
                )
                SubscriptionTracker.trackGetPlans(
                    false,
                    false,
                    costTime,
                    message,
                    from,
                    traceId
                )
            }
        })
    }

    /**
     * Switches the cycle to the catalog's preferred one for the type; if that is null,
     * updateSelectedPlan returns early and the previously selected plan stays published.
     */
    fun selectPlanType(planType: String) {
        _planTypeData.value = planType
        val targetCycle = planHelper.getPreferredCycle(planType)
        _cycleData.value = targetCycle
        updateSelectedPlan()
    }

    /** Sets plan type and billing cycle, then updates the selected plan once. */
    fun selectPlanAndCycle(planType: String?, cycle: String?) {
        // Both values are set before one lookup, so no selection is computed for a new type paired
        // with the old cycle; a null type or cycle makes the update a no-op.
        _planTypeData.value = planType
        _cycleData.value = cycle
        updateSelectedPlan()
    }

    /**
     * Keeps the current plan type; nothing is looked up until a plan type has been chosen.
     */
    fun selectCycle(cycle: String) {
        _cycleData.value = cycle
        updateSelectedPlan()
    }

    /**
     * No-op until subscribePlan has recorded a plan id; reset clears it again.
     */
    fun retryPendingPlan() {
        val planId = pendingPlanId ?: return
        retryScheduler.startSession(planId)
    }

    fun cancelRetry() {
        retryScheduler.cancelPending()
    }

    /** Resumes verification when a retry session is active. */
    fun startVerification() {
        if (!retryScheduler.isActive) return
        // The flag is cleared by the scheduler's result lambda or by reset.
        _verifyingData.value = true
        retryScheduler.resume()
    }

    /**
     * Returns early while a purchase is running, after a verified purchase, or before
     * initRepository. Example: with requestSeq at 3 the new request gets 4, and a late response
     * tagged 3 is dropped.
     */
    fun subscribePlan(
        planId: String,
        actionType: String,
        srcId: String
    ) {
        if (purchasingLiveData.value == true || purchaseSucceeded || repository == null) return
        val requestId = ++requestSeq
        pendingPlanId = planId
        // Old one-shot results are cleared first so a result from an earlier attempt is not
        // consumed as this one's.
        _cnResultData.value = null
        _verificationResultData.value = null
        setPurchasing(true)
        repository?.subscribeCN(
            planId,
            actionType,
            srcId,
            SubscribeCallback(requestId, this)
        )
    }

    fun setPurchaseSucceeded(success: Boolean) {
        purchaseSucceeded = success
    }

    fun isPurchaseSucceeded(): Boolean = purchaseSucceeded

    /**
     * Bumping requestSeq detaches any in-flight subscribe callback; plans, selection and
     * purchaseSucceeded are kept.
     */
    fun reset() {
        requestSeq++
        retryScheduler.reset()
        pendingPlanId = null
        _cnResultData.value = null
        _verificationResultData.value = null
        _verifyingData.value = false
        setPurchasing(false)
    }

    /**
     * LiveData values must be set on the main thread, so a call from another thread reposts itself
     * there with the same arguments and returns.
     */
    private fun applyPlans(payload: PlansPayload, isCache: Boolean = false) {
        // Ensure running on main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post {
                applyPlans(payload, isCache)
            }
            return
        }
        // True only for a non-null, non-empty plan list.
        val hasValidPlans = payload.plans?.isNotEmpty() == true
        if (hasValidPlans) {
            annuallyDiscount = payload.annuallyDiscount
            isForbiddenCountry = payload.isForbiddenCountry
            planHelper.indexPlans(payload.plans)
            _plansData.value = payload
            _plansLoadingData.value = false
            // Runs after indexPlans so the catalog lookups in autoSelectPlan see the new plans.
            autoSelectPlan()
            return
        }

        // Empty cache payloads are ignored; an empty network payload only replaces a state without plans.
        if (isCache) return
        // Example: cache showed 3 plans and the network returns none, so the 3 plans stay; with no
        // plans shown before, the empty payload is published so observers see an empty result.
        if (_plansData.value?.plans.isNullOrEmpty()) {
            _plansData.value = payload
        }
        _plansLoadingData.value = false
    }

    /** Selects the annual cycle of the current plan type, or else the recommended or first plan type. */
    private fun autoSelectPlan() {
        val currentPlanType = _subscriptionData.value?.subscription?.planType
        // "ANNUALLY" is matched against the catalog's cycle strings by findPlan; when the catalog
        // has no plan types nothing is selected and the previous selection stays.
        if (upgradeAnnually && !currentPlanType.isNullOrEmpty()) {
            selectPlanAndCycle(currentPlanType, "ANNUALLY")
            return
        }
        val targetPlanType = planHelper.getNextPlanType(currentPlanType)
            ?: planHelper.getPlanTypes()?.firstOrNull()
        if (targetPlanType != null) {
            selectPlanType(targetPlanType)
        }
    }

    private fun applySubscription(payload: MembershipInfo?) {
        _subscriptionData.value = payload
    }

    private fun onPlansError(message: String) {
        DplLogger.logDebug(LOG_TAG, "loadPlans error: $message")
        _plansLoadingData.value = false
    }

    fun getCurrentPlanType(): String? = _subscriptionData.value?.subscription?.planType

    /**
     * Null, empty or "FREE" in any case counts as free, so "free" is true and so is the state
     * before membership loads.
     */
    fun isFreePlan(): Boolean {
        val current = getCurrentPlanType()
        return current.isNullOrEmpty() || "FREE".equals(current, ignoreCase = true)
    }

    /**
     * False when no type has been chosen; otherwise the catalog decides whether the type has a
     * plan that can be acted on.
     */
    fun hasPlanTypeSet(): Boolean {
        val planType = _planTypeData.value ?: return false
        return planHelper.hasActionablePlan(planType)
    }

    /**
     * Needs both type and cycle; when findPlan finds nothing, the selected plan and features
     * become null and the feature models an empty list.
     */
    private fun updateSelectedPlan() {
        val planType = _planTypeData.value ?: return
        val cycle = _cycleData.value ?: return
        logDebug("**updateSelectedPlan: planType=$planType, cycle=$cycle")
        val plan = planHelper.findPlan(planType, cycle)
        _selectedPlanData.value = plan
        _selectionLoadingData.value = false
        _featuresData.value = plan?.features
        buildFeatureModels(plan)
    }

    /**
     * Builds the [SubscriptionFeatureModel] list for [targetPlan].
     * A feature is checked when the current subscription has a feature with the same key.
     */
    private fun buildFeatureModels(targetPlan: Plan?) {
        // A missing or empty feature list publishes an empty model list and stops here.
        val planFeatures = targetPlan?.features?.takeIf { it.isNotEmpty() } ?: run {
            _featureModelsData.value = emptyList()
            return
        }
        val subscriptionFeatures = _subscriptionData.value?.subscription?.features
        // Subscription keys as a set, possibly containing null.
        val subscriptionKeys = subscriptionFeatures
            ?.map { it.key }
            ?.toSet()
            .orEmpty()

        val models = planFeatures.map { feature ->
            val id = feature.labels?.firstOrNull()?.label.orEmpty()
            val matchedByKey = subscriptionFeatures?.firstOrNull { isSameKey(it.key, feature.key) }
            // The set check also matches null keys: a plan feature and a subscription feature both
            // without a key count as checked, even though isSameKey returns false for them.
            val isChecked = matchedByKey != null || subscriptionKeys.contains(feature.key)
            SubscriptionFeatureModel(
                id,
                feature.key.orEmpty(),
                isChecked,
                true,
                feature.level,
                feature,
                matchedByKey
            )
        }
        _featureModelsData.value = models
    }

    /**
     * Null or empty keys never match, so matchedByKey stays null for keyless features.
     */
    private fun isSameKey(key1: String?, key2: String?): Boolean {
        if (key1.isNullOrEmpty() || key2.isNullOrEmpty()) return false
        return key1 == key2
    }

    fun getOriginalTransactionId(): String? = _subscriptionData.value?.subscription?.originalTransactionId

    /**
     * Determines whether the user has selected a different plan type than their current subscription.
     * Always false when [upgradeAnnually] is enabled.
     */
    fun hasPlanChanged(): Boolean {
        if (upgradeAnnually) return false
        return getCurrentPlanType() != _planTypeData.value
    }

    /**
     * Reset detaches in-flight requests, then every pending callback on mainHandler, including
     * scheduled payment queries, is removed; with the repository null, later calls do nothing.
     */
    override fun onCleared() {
        super.onCleared()
        reset()
        mainHandler.removeCallbacksAndMessages(null)
        repository = null
    }

    // --- Repository callbacks ---

    private class PaymentQueryCallback(
        private val onResult: (Boolean) -> Unit
    ) : SubscriptionRepository.Callback<Boolean?> {
        /**
         * A null payload counts as failure.
         */
        override fun onSuccess(value: Boolean?) { onResult(value == true) }
        /**
         * An error is reported to the scheduler as an ordinary failed query.
         */
        override fun onError(message: String?) { onResult(false) }
    }

    private class SubscribeCallback(
        private val requestId: Long,
        private val viewModel: SubscriptionPaywallViewModel
    ) : SubscriptionRepository.Callback<SubscriptionCNResult?> {

        override fun onSuccess(result: SubscriptionCNResult?) {
            // Stale response from a superseded request or one sent before reset.
            if (requestId != viewModel.requestSeq) return
            if (result == null) {
                // A null result goes down the error path, so it shows the toast and is tracked as
                // a failure.
                onError("empty subscribe response")
                return
            }
            // Purchasing stays true here; the view reads the result through consumeCnResult and
            // verification later clears the flag.
            viewModel._cnResultData.value = result
        }

        override fun onError(message: String?) {
            if (requestId != viewModel.requestSeq) return
            val appContext = SourcingBase.getInstance().applicationContext
            // Uses the application context, so the toast does not depend on a live screen.
            AccioDPLToast.showText(appContext, appContext.getString(R.string.common_failed))
            viewModel.setPurchasing(false)
            val plan = viewModel.selectedPlanLiveData.value
            // The product id comes from the plan selected now, which can differ from the plan id
            // sent if the selection changed meanwhile.
            SubscriptionTracker.trackLaunchBilling(
                "fail",
                plan?.productId,
                null,
                message ?: "known error",
                0,
                viewModel.from,
                viewModel.traceId
            )
        }
    }

    private companion object {
        private const val LOG_TAG = "SubscriptionPaywallViewModel"
    }
}

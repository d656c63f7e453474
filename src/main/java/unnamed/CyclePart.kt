/*
 * Builds and maintains a row of subscription cycle cards for the plan type held by the view model.
 * When the plan type or plan list changes, renderPlans rebuilds the cards from
 * planHelper.getCycles and records their cycle keys in cycleKeys, so container child i always
 * belongs to cycleKeys[i]; it then fills in prices and paints backgrounds. A change of selected
 * cycle only repaints backgrounds and swaps the cancel tip text. onPartCreate must run first,
 * since it fetches the view model, binds views and registers observers, and every other method
 * returns quietly while the view model, activity, plan type or container is missing. Tapping a
 * card routes through onCycleSwitch, which selects the cycle on the view model, then logs and
 * tracks it with traceId.
 */
package unnamed

import android.alibaba.member.subscription.data.model.Plan
import android.alibaba.member.subscription.ui.SubscriptionUIHelper
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase
import kotlin.text.Regex

class CyclePart : BasePart() {

    private var viewModel: SubscriptionPaywallViewModel? = null
    private var cycleContainer: LinearLayout? = null
    private var skeletonContainer: LinearLayout? = null
    private var cancelTips: TextView? = null
    /**
     * Copied once from the view model at creation; stays empty if the view model is missing.
     */
    private var traceId: String = ""
    /**
     * Kept in the same order as the children of cycleContainer; bindCycleCard and updateCardStates
     * look up a card's cycle by its child index.
     */
    private val cycleKeys = mutableListOf<String>()

    private fun bindViews() {
        cycleContainer = hostActivity?.findViewById(R.id.cycleContainer)
        skeletonContainer = hostActivity?.findViewById(R.id.cycleSkeletonContainer)
        cancelTips = hostActivity?.findViewById<TextView>(R.id.cancelTips)?.apply {
            // Hidden when the runtime context reports isAccioCnApp, shown otherwise.
            visibility = if (SourcingBase.getInstance().runtimeContext.isAccioCnApp) View.GONE else View.VISIBLE
        }
    }

    private fun observeData() {
        val vm = viewModel ?: return
        val act = hostActivity ?: return
        vm.planTypeLiveData.observe(act) { _ ->
            renderPlans()
        }
        vm.cycleLiveData.observe(act) { cycle ->
            updateCardStates()
            updateCancelTips(cycle)
        }
        // A null payload counts as no plans, so the skeleton goes away and the container is
        // hidden.
        vm.plansLiveData.observe(act) { payload ->
            renderPlans()
            setPlansVisible(!payload?.plans.isNullOrEmpty())
        }
    }

    fun bindCards() {
        val container = cycleContainer ?: return
        for (i in 0 until container.childCount) {
            // A child that is not a LinearLayout is skipped, but i still advances, so later cards
            // stay aligned with cycleKeys.
            val cycleCard = container.getChildAt(i) as? LinearLayout ?: continue
            bindCycleCard(cycleCard, i)
        }
    }

    fun bindCycleCard(cycleCard: LinearLayout, index: Int) {
        val vm = viewModel ?: return
        val planHelper = vm.planHelper
        val planType = vm.planTypeLiveData.value ?: return

        // Expects the card's first child to be the LinearLayout holding the price, currency and
        // description texts.
        val contentLayout = cycleCard.getChildAt(0) as? LinearLayout ?: return
        val priceText = contentLayout.findViewById<TextView>(R.id.subscription_price_text)
        val currencyText = contentLayout.findViewById<TextView>(R.id.subscription_currency_text)
        val descriptionText = contentLayout.findViewById<TextView>(R.id.subscription_description_text)

        val duration = cycleKeys.getOrNull(index) ?: return
        val plan = planHelper.findPlan(planType, duration) ?: return

        val discountPrice = plan.discount?.priceStr
        // With a non-empty discount price, nothing here overwrites the card's text.
        if (discountPrice?.isNotEmpty() == true) return

        // A successful annual rewrite replaces the default binding below; false falls through to
        // it.
        if (bindAnnualPrice(plan, priceText, currencyText, descriptionText)) return

        // Null or empty plan strings leave the existing text in place instead of blanking it.
        priceText?.takeIf { !plan.priceStr.isNullOrEmpty() }?.let { it.text = plan.priceStr }
        currencyText?.takeIf { !plan.currencyStr.isNullOrEmpty() }?.let { it.text = plan.currencyStr }

        descriptionText?.let { desc ->
            if (duration == "ANNUALLY" && !plan.description.isNullOrEmpty()) {
                desc.text = plan.description
                desc.visibility = View.VISIBLE
            } else {
                // INVISIBLE keeps the description's space in the layout, unlike GONE.
                desc.visibility = View.INVISIBLE
            }
        }
    }

    fun renderPlans() {
        val act = hostActivity ?: return
        val vm = viewModel ?: return
        val planHelper = vm.planHelper
        val planType = vm.planTypeLiveData.value ?: return
        val annuallyDiscount = vm.annuallyDiscount
        // Views and keys are cleared together so the rebuilt cards and cycleKeys share the same
        // indices.
        cycleContainer?.removeAllViews()
        cycleKeys.clear()
        cycleKeys.addAll(planHelper.getCycles(planType) ?: emptyList())
        cycleKeys.forEachIndexed { index, duration ->
            val isDisabled = planHelper.hasSameCycle(planType, duration)
            val card = SubscriptionUIHelper.createPlanCard(
                act,
                planHelper.findPlan(planType, duration),
                isDisabled,
                annuallyDiscount,
                { onCycleSwitch(vm, duration, planType, this@CyclePart, it) }
            )
            // -1 is MATCH_PARENT, and weight 1 shares the row evenly; with three cycles, the first
            // two cards get an 8dp end margin and the last gets none.
            card.layoutParams = LinearLayout.LayoutParams(-1, -1).apply {
                if (index < cycleKeys.size - 1) marginEnd = SubscriptionUIHelper.dpToPx(act, 8)
                weight = 1f
            }
            cycleContainer?.addView(card)
        }
        // Prices are bound before backgrounds are painted, and both need the cards already added.
        bindCards()
        updateCardStates()
    }

    fun setPlansVisible(hasPlans: Boolean) {
        skeletonContainer?.visibility = View.GONE
        cycleContainer?.visibility = if (hasPlans) View.VISIBLE else View.GONE
    }

    // For an annual plan priced per month, shows the yearly amount from the description as the
    // main price and moves the per-month price into the description line.
    fun bindAnnualPrice(plan: Plan, priceText: TextView?, currencyText: TextView?, descriptionText: TextView?): Boolean {
        // Every failed check returns false so bindCycleCard falls back to its plain binding.
        val act = hostActivity ?: return false
        if (plan.cycle != "ANNUALLY") return false
        val priceStr = plan.priceStr ?: return false
        if (priceStr.isBlank()) return false
        val currencyStr = plan.currencyStr ?: return false
        if (currencyStr.isBlank()) return false
        val description = plan.description ?: return false
        if (description.isBlank()) return false
        if (priceText == null || descriptionText == null) return false

        val perMonthStr = act.getString(R.string.accio_subscription_per_month)
        val perYearStr = act.getString(R.string.accio_subscription_per_year)

        // Spacing is stripped before comparing, so the per-month label only has to appear in
        // currencyStr and the per-year label in description, whatever their whitespace.
        if (!priceStr.any { it.isDigit() }) return false
        val monthSymbol = currencyStr.filterNot { it.isWhitespace() }
        val perMonthSymbol = perMonthStr.filterNot { it.isWhitespace() }
        if (!monthSymbol.contains(perMonthSymbol)) return false
        val descPriceMonthSymbol = description.filterNot { it.isWhitespace() }
        val perYearSymbol = perYearStr.filterNot { it.isWhitespace() }
        if (!descPriceMonthSymbol.contains(perYearSymbol)) return false

        // Takes the first run that starts with a digit and continues with digits, commas or dots;
        // for a description "US$1,199.88 per year" this gives "1,199.88".
        var descriptionPrice = Regex("[0-9][0-9,.]*").find(description)?.value ?: return false
        var annualPrice = priceStr
        // Keeps only the prefix before the first digit, which the check above guarantees exists;
        // "US$ 99.99" becomes "US$ ", then "US$" after trimming.
        for (i in annualPrice.indices) {
            if (annualPrice[i].isDigit()) {
                annualPrice = annualPrice.substring(0, i)
                break
            }
        }
        annualPrice = annualPrice.trim()
        var annualSymbol = currencyStr
        // If currencyStr holds the per-month label only with different spacing, the replace
        // changes nothing and the branch below shows the whole description instead.
        annualSymbol = annualSymbol.replace(perMonthStr, perYearStr)
        // With no currency prefix or no label swap, the full description becomes the main price
        // and the currency text is hidden.
        if (annualPrice.isEmpty() || annualSymbol == currencyStr) {
            priceText.text = description
            currencyText?.visibility = View.GONE
        } else {
            // For example "US$" + "1,199.88" gives "US$1,199.88", shown next to the currency text
            // with its per-year label.
            descriptionPrice = annualPrice + descriptionPrice
            priceText.text = descriptionPrice
            currencyText?.text = annualSymbol
        }
        // The description line shows the original per-month price followed by its currency text.
        val priceDesc = plan.priceStr + " " + currencyStr
        descriptionText.text = priceDesc
        descriptionText.visibility = View.VISIBLE
        return true
    }

    fun updateCardStates() {
        val vm = viewModel ?: return
        val planHelper = vm.planHelper
        val planType = vm.planTypeLiveData.value ?: return
        // Until a cycle is selected, no card is repainted.
        val selectedCycle = vm.cycleLiveData.value ?: return
        val container = cycleContainer ?: return
        for (i in 0 until container.childCount) {
            val card = container.getChildAt(i) as? LinearLayout ?: continue
            val duration = cycleKeys.getOrNull(i) ?: continue
            // The disabled check comes first, so a disabled card keeps its disabled background
            // even when it is the selected cycle.
            when {
                planHelper.hasSameCycle(planType, duration) -> {
                    card.setBackgroundResource(R.drawable.bg_subscription_price_card_disabled)
                }
                duration == selectedCycle -> {
                    card.setBackgroundResource(R.drawable.bg_subscription_price_card_selected)
                }
                else -> {
                    card.setBackgroundResource(R.drawable.bg_subscription_price_card_default)
                }
            }
        }
    }

    fun updateCancelTips(cycle: String?) {
        if (hostActivity == null || cancelTips == null) return
        // Any cycle other than "ANNUALLY", including null, gets the monthly tip.
        when (cycle) {
            "MONTHLY" -> {
                cancelTips?.setText(R.string.accio_subscription_monthly_cancel_tips)
            }
            "ANNUALLY" -> {
                cancelTips?.setText(R.string.accio_subscription_annually_cancel_tips)
            }
            else -> {
                cancelTips?.setText(R.string.accio_subscription_monthly_cancel_tips)
            }
        }
    }

    override fun onPartCreate(savedInstanceState: Bundle?) {
        super.onPartCreate(savedInstanceState)
        // The view model must be set before bindViews and observeData, which both rely on it or
        // return early.
        viewModel = getViewModel(SubscriptionPaywallViewModel::class.java)
        traceId = viewModel?.traceId ?: ""
        bindViews()
        observeData()
    }

    companion object {
        /**
         * Selects the cycle first, then logs and tracks it using the part's traceId as read at tap
         * time.
         */
        private fun onCycleSwitch(vm: SubscriptionPaywallViewModel, duration: String, planType: String, part: CyclePart, it: View) { vm.selectCycle(duration); DplLogger.logVerbose("CyclePart", "Track: Cycle switch - planType=$planType, cycle=$duration, traceId=${part.traceId}"); SubscriptionTracker.trackCycleSwitch(planType, duration, part.traceId) }
    }
}

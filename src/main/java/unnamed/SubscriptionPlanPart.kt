/*
 * Page part that fills the subscription paywall's feature comparison table and shows or hides the
 * plan card. It reacts to LiveData from the shared paywall view model. onPartCreate must fetch the
 * view model and bind views before observing, because the observers read those fields. Feature
 * updates rebuild the table through SubscriptionUIHelper. Plan updates remove the skeleton and
 * show the card only when plans exist.
 */
package unnamed

import android.alibaba.member.subscription.data.model.PlansPayload
import android.alibaba.member.subscription.ui.SubscriptionUIHelper
import android.alibaba.member.subscription.ui.model.SubscriptionFeatureModel
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import com.galnetra.android.app.R

class SubscriptionPlanPart : BasePart() {

    private var viewModel: SubscriptionPaywallViewModel? = null
    private var featureComparisonHeader: View? = null
    private var featureList: LinearLayout? = null
    private var featureSkeletonContainer: LinearLayout? = null
    private var planCard: LinearLayout? = null

    override fun onPartCreate(savedInstanceState: Bundle?) {
        super.onPartCreate(savedInstanceState)
        viewModel = getViewModel(SubscriptionPaywallViewModel::class.java)
        bindViews()
        observeData()
    }

    private fun bindViews() {
        featureList = hostActivity?.findViewById<LinearLayout>(R.id.featureList)
        featureSkeletonContainer = hostActivity?.findViewById<LinearLayout>(R.id.featureSkeletonContainer)
        planCard = hostActivity?.findViewById<LinearLayout>(R.id.planCard)
        featureComparisonHeader = hostActivity?.findViewById(R.id.featureComparisonHeader)
    }

    private fun observeData() {
        // Observers follow the host activity's lifecycle. If the view model or the activity is
        // missing, nothing is observed and the part keeps its initial views.
        viewModel?.let { vm ->
            hostActivity?.let { safeActivity ->
                vm.featureModelsLiveData.observe(safeActivity, Observer<List<SubscriptionFeatureModel>> { features ->
                    renderFeatures(features)
                })

                // A null payload or an empty plan list counts as no plans, which hides the card.
                vm.plansLiveData.observe(safeActivity, Observer<PlansPayload?> { payload ->
                    updatePlanVisibility(!payload?.plans.isNullOrEmpty()
                    )
                })
            }
        }
    }

    fun renderFeatures(features: List<SubscriptionFeatureModel>?) {
        val safeActivity = hostActivity ?: return
        val vm = viewModel ?: return
        val linearLayout = featureList ?: return
        // A null or empty feature list leaves the current table untouched.
        if (features.isNullOrEmpty()) {
            return
        }
        linearLayout.layoutParams?.let { lp ->
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            linearLayout.layoutParams = lp
        }
        val subscription = vm.subscriptionLiveData.value
        // With no subscription the current plan is shown as Free. With no selected plan the target
        // name is empty.
        val currentPlanName = subscription?.subscription?.planName ?: "Free"
        val targetPlanName = (vm.selectedPlanLiveData.value)?.planName ?: ""
        val hasPlanChanged = vm.hasPlanChanged()
        SubscriptionUIHelper.bindComparisonTable(
            featureComparisonHeader,
            linearLayout,
            features,
            safeActivity,
            hasPlanChanged,
            currentPlanName,
            targetPlanName
        )
    }

    private fun updatePlanVisibility(hasPlans: Boolean) {
        // The skeleton is hidden on every plans update, with or without plans, so loading ends
        // even when the card stays hidden.
        featureSkeletonContainer?.visibility = View.GONE
        planCard?.visibility = if (hasPlans) View.VISIBLE else View.GONE
    }

    fun setRecommendedBackground(isRecommended: Boolean) {
        if (isRecommended) {
            planCard?.setBackgroundResource(R.drawable.bg_subscription_plan_card_recommend)
        } else {
            planCard?.setBackgroundResource(R.drawable.bg_subscription_plan_card_normal)
        }
    }
}

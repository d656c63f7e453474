package unnamed

import android.alibaba.member.subscription.ui.SubscriptionUIHelper
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.galnetra.android.app.R

/**
 * The paywall's plan-type tabs: one tab per plan type of the plans payload, named by its plans'
 * plan name, the selected type marked; tapping a tab selects that type (its preferred cycle
 * follows) and tracks the switch.
 */
class PaywallPart : BasePart() {
    private var viewModel: SubscriptionPaywallViewModel? = null
    private var tabs: LinearLayout? = null

    override fun onPartCreate(savedInstanceState: Bundle?) {
        super.onPartCreate(savedInstanceState)
        viewModel = getViewModel(SubscriptionPaywallViewModel::class.java)
        tabs = hostActivity?.findViewById(R.id.planTypeTabs)
        val vm = viewModel ?: return
        val owner = hostActivity ?: return
        vm.plansLiveData.observe(owner) { renderTabs() }
        vm.planTypeLiveData.observe(owner) { renderTabs() }
    }

    private fun renderTabs() {
        val vm = viewModel ?: return
        val context = hostActivity ?: return
        val container = tabs ?: return
        container.removeAllViews()
        val types = vm.planHelper.getPlanTypes().orEmpty()
        container.visibility = if (types.isEmpty()) View.GONE else View.VISIBLE
        val selected = vm.planTypeLiveData.value
        for (type in types) {
            val name = vm.planHelper.getPlans(type)?.firstOrNull()?.planName ?: type
            container.addView(SubscriptionUIHelper.createPlanTab(context, name, type == selected) {
                if (type == vm.planTypeLiveData.value) return@createPlanTab
                vm.selectPlanType(type)
                SubscriptionTracker.trackTabSwitch(type, vm.cycleLiveData.value, vm.traceId)
            })
        }
    }
}

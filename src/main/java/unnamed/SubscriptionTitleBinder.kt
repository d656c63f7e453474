/*
 * Drives the subscription paywall title from SubscriptionPaywallViewModel. onPartCreate fetches
 * the view model, looks up the title and skeleton views, and then registers observers; observeData
 * returns early without a view model, so this order matters. While plans load, the skeleton
 * replaces the title, and changes to the subscription, plans or selected plan re-run updateTitle.
 * The text comes from the selected plan's targetTitle, else the plans title, else a string
 * resource. Any {…} segment is shown bold in the accent color with its braces removed, and
 * onPartDestroy drops the view and view model references.
 */
package unnamed

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import com.galnetra.android.app.R

class SubscriptionTitleBinder : BasePart() {
    private var titleView: TextView? = null
    private var titleSkeleton: View? = null
    private var viewModel: SubscriptionPaywallViewModel? = null

    override fun onPartCreate(savedInstanceState: Bundle?) {
        super.onPartCreate(savedInstanceState)
        viewModel = getViewModel(SubscriptionPaywallViewModel::class.java)
        bindViews()
        observeData()
    }

    override fun onPartDestroy() {
        titleView = null
        titleSkeleton = null
        viewModel = null
        super.onPartDestroy()
    }

    private fun bindViews() {
        titleView = hostActivity?.findViewById(R.id.tvTitle)
        titleSkeleton = hostActivity?.findViewById(R.id.titleSkeletonContainer)
    }

    private fun observeData() {
        val vm = viewModel ?: return
        val owner = hostActivity ?: return

        // Each observer is tied to the host activity's lifecycle, so LiveData stops delivering
        // once that activity is destroyed.
        vm.plansLoadingLiveData.observe(owner) { loading ->
            updateSkeleton(loading)
        }

        vm.subscriptionLiveData.observe(owner) { _ ->
            updateTitle()
        }

        vm.plansLiveData.observe(owner) { _ ->
            updateTitle()
        }

        vm.selectedPlanLiveData.observe(owner) { _ ->
            updateTitle()
        }
    }

    private fun updateSkeleton(loading: Boolean) {
        // When loading ends, the title is refreshed before it is made visible again.
        if (!loading) {
            updateTitle()
        }
        titleSkeleton?.visibility = if (loading) View.VISIBLE else View.GONE
        titleView?.visibility = if (loading) View.GONE else View.VISIBLE
    }

    fun updateTitle() {
        if (hostActivity == null) return
        val vm = viewModel ?: return
        val titleView = titleView ?: return

        // The first non-empty source wins: the selected plan title, then the plans title, then
        // defaultTitle.
        val planTitle = vm.selectedPlanLiveData.value?.targetTitle
        if (!planTitle.isNullOrEmpty()) {
            titleView.text = highlightBraces(planTitle)
            return
        }

        val payloadTitle = vm.plansLiveData.value?.title
        if (!payloadTitle.isNullOrEmpty()) {
            titleView.text = highlightBraces(payloadTitle)
            return
        }

        titleView.text = highlightBraces(defaultTitle())
    }

    fun defaultTitle(): String {
        val context = hostActivity ?: return ""
        val vm = viewModel ?: return ""
        return if (vm.isFreePlan()) {
            context.getString(R.string.subscription_wall_upgrade_title)
        } else {
            context.getString(R.string.subscription_wall_upgrade_title)
        }
    }

    /**
     * Example: "{A} and {BC}" becomes "A and BC". The first match, at 0, spans 0..1, and the
     * second, at 8, shifts to 6 and spans 6..8. The text is returned unchanged when there is no
     * host activity or when it lacks either brace character.
     */
    fun highlightBraces(text: String): CharSequence {
        val context = hostActivity ?: return text
        if (!text.contains("{") || !text.contains("}")) return text
        val rawText = text.replace("{", "").replace("}", "")
        val spannable = SpannableString(rawText)
        // Each removed pair of braces shifts later match positions by two.
        var offset = 0
        Regex("\\{([^}]+)\\}").findAll(text).forEach { match ->
            val value = match.groupValues[1]
            val start = match.range.first - offset
            val end = start + value.length
            spannable.setSpan(
                ForegroundColorSpan(context.getColor(R.color.accio_accent_brand_color)),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            offset += 2
        }
        return spannable
    }
}

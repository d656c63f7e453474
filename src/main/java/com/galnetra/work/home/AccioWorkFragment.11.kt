package com.galnetra.work.home

import android.alibaba.support.base.fragment.ParentBaseFragment
import androidx.lifecycle.lifecycleScope
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.session.AccioWorkServices
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import unnamed.AttributionSignalSource
import unnamed.ExhibitionSrcNotifier
import unnamed.LanguageRefreshNotifier

class AccioWorkFragment :
    ParentBaseFragment(),
    AccioWorkHomeController {
    private fun observeAppSpaceSubscription() {
        viewLifecycleOwner.lifecycleScope.launch {
            combine(
                AccioWorkRuntime.instance.sessionStateFlow,
                AccioWorkServices.linkCoordinator.linkStateFlow,
            ) { account, linkState ->
                AppSpaceSubscriptionDecision.fromState(
                    account = account,
                    linkState = linkState,
                )
            }.distinctUntilChanged()
                .collect { decision ->
                    AccioWorkExperiment.onAppSpaceStateChanged(decision.spaceCode)
                    AtmospherePoolManager.setAppSpaceState(decision.state)
                    AccioWorkRuntime.instance.endParseSceneState()
                }
        }
        // A separate coroutine, so reconcile follows session changes alone and not link changes.
        viewLifecycleOwner.lifecycleScope.launch {
            AccioWorkRuntime.instance.sessionStateFlow
                .map(AppSpaceStateMapper::map)
                .distinctUntilChanged()
                .collect { state ->
                    AccioWorkSpaceSyncCoordinator.reconcile(state)
                }
        }
    }

    private fun observeAttributionAgentDecision() {
        // A collect never returns while the view lives, so each source gets its own coroutine; all
        // four end when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // Applies once before collecting, so a decision that is already available takes effect
            // without waiting for a new event.
            applyAttributionAgentDecisionIfReady()
            AttributionAgentDecisionNotifier.decisionEvents().collect {
                applyAttributionAgentDecisionIfReady()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            AttributionSignalSource.signals().collect {
                applyAttributionAgentDecisionIfReady()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            getViewModel().attributionTriggerEvents().collect {
                applyAttributionAgentDecisionIfReady()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            getViewModel().attributionStateEvents().collect {
                applyAttributionAgentDecisionIfReady()
            }
        }
    }

    private fun observeConversationOptionsLanguageRefresh() {
        viewLifecycleOwner.lifecycleScope.launch {
            LanguageRefreshNotifier.refreshEvents().collect {
                updateDemoAiMessage()
                refreshAgentSuggestionButtons()
                (childFragmentManager.findFragmentByTag(ConversationPageFragment.TAG) as? ConversationPageFragment)
                    ?.refreshBubbleToolsLayout()
            }
        }
    }

    private fun observeExhibitionSrc() {
        viewLifecycleOwner.lifecycleScope.launch {
            ExhibitionSrcNotifier.srcEvents().collect { srcUrl ->
                val reported = if (srcUrl.isNullOrBlank()) {
                    false
                } else {
                    reportExhibitionSrcWhenBridgeAvailable(srcUrl)
                }
                // Set on every event; a null or blank src leaves it false and starts no retry.
                pendingExhibitionSrcReportReady = reported
                if (reported) {
                    pendingExhibitionSrcAttempts = 0
                    pendingExhibitionSrcRetryPosted = false
                    pendingExhibitionSrcRetryScheduled = false
                    // The pending src is consumed only after a report succeeds; otherwise the
                    // retry path keeps it.
                    ExhibitionSrcNotifier.consumePending()
                } else if (!srcUrl.isNullOrBlank()) {
                    startPendingExhibitionSrcRetry()
                }
            }
        }
        // Runs at setup whether or not an event arrives, so a source left pending can still be
        // reported.
        startPendingExhibitionSrcRetry()
    }

    private fun observeHomeEvents() {
        viewLifecycleOwner.lifecycleScope.launch {
            getViewModel().homeEvents().collect(::handleHomeEvent)
        }
    }

}

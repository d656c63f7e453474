package com.galnetra.work.home

import android.alibaba.support.base.fragment.ParentBaseFragment
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.galnetra.work.runtime.AccioWorkRuntime
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import unnamed.AppSpaceManager
import unnamed.HomeTaskFatigue
import unnamed.MobileBindRequirement
import unnamed.OnboardingEntryTracker

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {

    private val homeEntryAnalytics = OnboardingEntryTracker()

    companion object {
        // Each read of this property builds a new fragment, and Java callers can reach it as a
        // static getter.
        @JvmStatic
        val newInstance: AccioWorkFragment
            get() = AccioWorkFragment()
    }

    private fun observeHomePromotions() {
        // One fatigue store per call, shared by every resume's refresh and kept in a private
        // preferences file, so its state outlives the view.
        val fatigue = HomeTaskFatigue(
            requireContext().getSharedPreferences(
                "accio_home_task_fatigue",
                Context.MODE_PRIVATE,
            ),
        )
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.promotionSnapshotState.collect(homePromotionCollector)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Nothing reaches the collector until all three flows have emitted at least once.
            combine(
                AppSpaceManager.currentSpace,
                viewModel.linkTypeFlow,
                AccioWorkRuntime.statusFlow,
            ) { space, linkType, status ->
                Triple(space, linkType, status)
            }.collect(homeTaskScopeCollector)
        }
        // This job lives in the observer's closure, so each call to this method tracks its own
        // refresh job.
        var resumePromotionRefreshJob: Job? = null
        // Each resume restarts the promotion refresh; a pause stops it and resets the entry exposure.
        viewLifecycleOwner.lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_PAUSE) {
                    // After this, the check below returns, because ON_PAUSE is not ON_RESUME.
                    resumePromotionRefreshJob?.cancel()
                    homeEntryAnalytics.reportEntryExposure(
                        entry = null,
                        hasTopTwo = false,
                    )
                }
                if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
                // Cancelling the previous job first means at most one refresh runs at a time.
                resumePromotionRefreshJob?.cancel()
                // The job runs in the view's scope, so destroying the view also ends it.
                resumePromotionRefreshJob = viewLifecycleOwner.lifecycleScope.launch {
                    viewModel.collectHomePromotions(refreshAllPages = true, fatigue = fatigue)
                }
            },
        )
    }

    private fun observeMobileBindRequirement() {
        viewLifecycleOwner.lifecycleScope.launch {
            MobileBindRequirement.check(mobileBindCheck)
        }
    }

    private fun observeOnboarding() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.promotionState.collect(onboardingConfigCollector)
        }
    }

    private fun observePcRegionMismatch() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.runtimeEvents.collect(pcRegionMismatchCollector)
        }
    }

    private fun observePcSpaceMismatch() {
        viewLifecycleOwner.lifecycleScope.launch {
            AccioWorkRuntime.snapshotEvents.collect(pcSpaceMismatchCollector)
        }
    }

    private fun observePlugins() {
        viewLifecycleOwner.lifecycleScope.launch {
            // toSet drops duplicate plugin ids before they reach the collector.
            combine(viewModel.pluginCatalogState, viewModel.observeHomeReferencedPluginIds()) { plugin, pluginSkillIds ->
                plugin to pluginSkillIds.toSet()
            }.collect(pluginsCollector)
        }
    }

    private fun observeSelectedLinkType() {
        viewLifecycleOwner.lifecycleScope.launch {
            // This is reset to null whenever the coroutine restarts, so the first signature after
            // that is always forwarded.
            var selectedModelSignature: ModelLabelSourceSignature? = null
            combine(
                viewModel.linkTypeFlow,
                viewModel.pcDevice,
                viewModel.runtimeState,
                viewModel.aiEnabled,
                viewModel.readiness,
            ) { owner, pcDevice, runtimeState, aiEnabled, readiness ->
                ModelLabelSourceSignature(
                    owner = owner,
                    deviceId = pcDevice?.id,
                    bridgeState = runtimeState.bridgeState,
                    aiEnabled = aiEnabled,
                    availableModelIds = readiness.availableModels.mapTo(linkedSetOf()) { it.id },
                    defaultModelId = readiness.defaultModelId,
                )
            }.collect { signature ->
                // Only forward signatures that differ from the last one seen.
                if (signature == selectedModelSignature) return@collect
                selectedModelSignature = signature
                linkTypeCollector.emit(signature)
            }
        }
    }

    private fun observeSelectedModel() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.homeTabState.collect(selectedModelCollector)
        }
    }

    private fun observeSkills() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.skillsState.collect(skillsCollector)
        }
    }

}

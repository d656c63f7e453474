package com.galnetra.work.home

import android.alibaba.support.base.fragment.ParentBaseFragment
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import com.galnetra.android.app.R
import com.galnetra.work.home.widget.WorkAgentCarouselView
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.session.PendingReferenceStore
import com.galnetra.work.widget.ComposeAttachController
import com.galnetra.work.widget.ComposeAttachmentItem
import com.galnetra.work.widget.ComposeBar
import com.galnetra.work.widget.ComposeExtraAction
import com.galnetra.work.widget.ComposeModelPanelController
import com.galnetra.work.widget.ComposePluginPanelController
import unnamed.AccountSession
import unnamed.AccioDPLToast
import unnamed.ComposeModel
import unnamed.FontManager
import unnamed.Skill
import unnamed.UtTrackManager
import unnamed.WorkEventAssets

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {
    private lateinit var composeBar: ComposeBar
    private lateinit var agentCarousel: WorkAgentCarouselView
    private var selectedAgent: AgentVO? = null
    private var selectedOnboardingCategoryIndex: Int? = null
    private var inputFromCategoryQuery: Boolean = false
    private var isCategoryQueryListDismissed: Boolean = false
    private var suppressOnboardingAskStartTextInvalidation: Boolean = false
    private lateinit var pluginPanelController: ComposePluginPanelController
    private lateinit var modelPanelController: ComposeModelPanelController
    private lateinit var attachController: ComposeAttachController
    private val pendingAttachments = mutableListOf<ComposeAttachmentItem>()
    private var conversationOptionEntry: View? = null
    private var conversationOptionShadow: View? = null
    private var onboardingOwnedPlugin: OnboardingOwnedPlugin? = null

    private var onboardingGeneration: Long = 0L
    private var pendingOnboardingReference: OnboardingReference? = null
    private var pluginSelectionRevision: Long = 0L

    private fun bindConversationOptionEntry(root: View) {
        conversationOptionEntry = root.findViewById(R.id.accio_work_conversation_option_entry)
        conversationOptionShadow = root.findViewById(R.id.accio_work_conversation_option_shadow)
        conversationOptionEntry?.setOnClickListener {
            // Leave the option sheet closed while a carousel scroll is in flight.
            if (!agentCarousel.isScrolling()) {
                showConversationOptionSheet()
            }
        }
    }

    private fun bindConversationOptionBadge(
        entry: View,
        title: String,
        logoOptionId: String?
    ) {
        val label = entry.findViewById<TextView>(R.id.accio_work_conversation_option_label)
        label.typeface = FontManager.getMediumTypeface()
        label.text = title
        val iconRes = logoOptionId?.let(WorkEventAssets::getEventIconRes)
        val logoPlate = entry.findViewById<View>(R.id.accio_work_conversation_option_logo_plate)
        val logoIcon = entry.findViewById<ImageView>(R.id.accio_work_conversation_option_icon)
        // The badge shows only when an option id is given and it maps to an icon resource.
        // Otherwise the plate and icon are hidden.
        if (logoOptionId != null && iconRes != null) {
            val iconW = dp(WorkEventAssets.getEventSpan(logoOptionId))
            val iconH = dp(16)
            val padding = dp(4)
            logoPlate.visibility = View.VISIBLE
            logoIcon.visibility = View.VISIBLE
            logoIcon.updateLayoutParams<ViewGroup.LayoutParams> {
                width = iconW
                height = iconH
            }
            logoPlate.updateLayoutParams<ViewGroup.LayoutParams> {
                // The plate is 4dp larger than the icon on each side. For example, a span of 40
                // gives a 40x16dp icon on a 48x24dp plate.
                width = iconW + padding * 2
                height = iconH + padding * 2
            }
            logoIcon.setImageResource(iconRes)
        } else {
            logoPlate.visibility = View.GONE
            logoIcon.visibility = View.GONE
        }
    }

    /**
     * Reads the id from the shared account session on every call rather than caching it.
     */
    private fun currentUserId(): String = AccountSession.getInstance().getUserId()

    private fun onSkillSelected(skill: Skill) {
        UtTrackManager.trackClick(
            ":::accio_message.skill_select_clk",
            mapOf(
                "skillId" to skill.id,
                "entrySource" to "skill_panel",
                "agentId" to (selectedAgent?.id ?: ""),
                "rcLinkType" to viewModel.rcLinkType.value.name
            )
        )
        composeBar.insertSkill(skill)
    }

    private fun onComposeActiveChanged(active: Boolean) {
        // This callback can arrive before these lateinit fields are assigned, so each one is
        // checked first.
        if (::modelPanelController.isInitialized) {
            modelPanelController.setActive(active)
        }
        if (::agentCarousel.isInitialized) {
            renderHomeAgentCarousel()
        }
    }

    private fun onModelSelected(model: ComposeModel) {
        viewModel.selectModel(model)
        composeBar.setModelLabel(model.name, model.id)
    }

    private fun onPluginToggled(
        pluginId: String,
        enabled: Boolean,
        allReferencedIds: Set<String>,
        complete: (Result<Set<String>>) -> Unit
    ) {
        // Bumped before the asynchronous toggle starts, so the revision advances even when the
        // toggle later fails.
        pluginSelectionRevision += 1L
        UtTrackManager.trackClick(
            ":::accio_message.plugin_toggle_clk",
            mapOf(
                "pluginId" to pluginId,
                "enabled" to enabled.toString(),
                "referencedPluginCount" to allReferencedIds.size.toString(),
                "agentId" to (selectedAgent?.id ?: ""),
                "rcLinkType" to viewModel.rcLinkType.value.name
            )
        )
        // Once the user toggles this plugin directly, onboarding no longer owns it, whether it was
        // enabled or disabled.
        if (pluginId == onboardingOwnedPlugin?.pluginId) {
            onboardingOwnedPlugin = null
        }
        // A disabled plugin no longer backs the pending onboarding reference.
        if (!enabled && pendingOnboardingReference?.plugin?.id == pluginId) {
            pendingOnboardingReference = pendingOnboardingReference?.copy(plugin = null)
        }
        viewModel.togglePlugin(pluginId, enabled) { result ->
            complete(result.map { viewModel.referencedPluginIds.toSet() })
            result.exceptionOrNull()?.let { error ->
                context?.let { AccioDPLToast.show(it, AccioWorkRuntime.errorMessageOf(error)) }
            }
            // Runs after both success and failure.
            renderAgent()
        }
    }

    private fun onOnboardingCategoryCleared() {
        clearOnboardingCategory()
    }

    private fun onComposerReset() {
        // A reset bumps the generation and drops every piece of pending onboarding and attachment
        // state before the category is cleared.
        onboardingGeneration += 1L
        pendingOnboardingReference = null
        PendingReferenceStore.clear()
        pendingAttachments.clear()
        releaseOnboardingOwnedPlugin()
        clearOnboardingCategory()
    }

    private fun onComposeFocusChanged(hasFocus: Boolean) {
        updateOnboardingVisibility()
    }

    private fun onInputTextChanged(value: String) {
        // When the flag is set, text written by the code itself leaves the pending ask-start text
        // in place.
        if (!suppressOnboardingAskStartTextInvalidation) {
            PendingReferenceStore.invalidateAskStartText(value)
        }
        // Emptying the input ends category-query mode, so the next typed text counts as the user's
        // own and clears the category.
        if (value.isEmpty()) {
            inputFromCategoryQuery = false
        }
        // Typing over a selected category drops it unless the text came from the category query.
        if (value.isNotEmpty() && selectedOnboardingCategoryIndex != null && !inputFromCategoryQuery) {
            clearOnboardingCategory()
        } else if (selectedOnboardingCategoryIndex != null) {
            // With a category kept, the query list stays dismissed while there is text and comes
            // back once the input is empty.
            isCategoryQueryListDismissed = value.isNotEmpty()
        }
        updateOnboardingVisibility()
        // Whitespace-only input counts as empty here, unlike the isEmpty checks above.
        if (value.isBlank()) {
            applyAttributionAgentDecisionIfReady()
        }
    }

    private fun onSubmitText(text: String) {
        submit(text)
    }

    private fun onExtraActionClicked(action: ComposeExtraAction) {
        // The login gate returns before any sheet, toast or retry runs.
        if (!requireLoginForHomeAction(action.loginScene())) return
        when (action) {
            ComposeExtraAction.ENVIRONMENT -> showEnvironmentSheet()
            ComposeExtraAction.PROJECT -> AccioDPLToast.show(
                requireContext(),
                getString(R.string.work_workspace_edit_unsupported_toast)
            )
            ComposeExtraAction.PERMISSION_MODE -> {
                dismissSkillPanelIfShowing()
                onModeClicked()
            }
            ComposeExtraAction.CONNECTION_RETRY -> viewModel.retryConnection()
        }
    }

    private fun onPlaceholderActionClicked(action: ComposeBar.PlaceholderAction) {
        if (!requireLoginForHomeAction(action.loginScene())) return
        when (action) {
            // These actions do nothing here beyond the login check.
            ComposeBar.PlaceholderAction.ATTACH,
            ComposeBar.PlaceholderAction.CLIPBOARD,
            ComposeBar.PlaceholderAction.MIC -> Unit
            ComposeBar.PlaceholderAction.PROJECT -> AccioDPLToast.show(
                requireContext(),
                getString(R.string.work_workspace_edit_unsupported_toast)
            )
            ComposeBar.PlaceholderAction.MODE -> {
                dismissSkillPanelIfShowing()
                onModeClicked()
            }
        }
    }

    private fun onAttachClicked(anchor: View) {
        if (!requireLoginForHomeAction("attach")) return
        dismissSkillPanelIfShowing()
        attachController.showMenu(anchor)
    }

    private fun onPluginEntryClicked(anchor: View) {
        if (!requireLoginForHomeAction("plugin")) return
        if (pluginPanelController.isShowing()) {
            UtTrackManager.trackClick(
                ":::accio_message.plugin_entry_clk",
                mapOf(
                    "action" to "close",
                    "rcLinkType" to viewModel.rcLinkType.value.name
                )
            )
            pluginPanelController.dismiss()
        } else {
            UtTrackManager.trackClick(
                ":::accio_message.plugin_entry_clk",
                mapOf(
                    "action" to "open",
                    "agentId" to (selectedAgent?.id ?: ""),
                    "rcLinkType" to viewModel.rcLinkType.value.name
                )
            )
            dismissSkillPanelIfShowing()
            viewModel.refreshPlugins()
            val agentId = selectedAgent?.id ?: ""
            // A blank agent id skips the per-agent plugin load, but the panel still opens with
            // whatever plugins are available.
            if (!agentId.isBlank()) {
                viewModel.loadAgentPlugins(agentId)
            }
            UtTrackManager.trackExposure(
                ":::accio_message.plugin_panel_exp",
                mapOf(
                    "pluginCount" to viewModel.availablePlugins.size.toString(),
                    "referencedPluginCount" to viewModel.referencedPluginIds.size.toString(),
                    "agentId" to agentId,
                    "rcLinkType" to viewModel.rcLinkType.value.name
                )
            )
            pluginPanelController.show(
                composeBar,
                viewModel.pluginsForAgent(selectedAgent),
                viewModel.referencedPluginIds.toSet(),
                viewModel.rcLinkType.value,
                selectedAgent?.requiredPluginIds?.toSet() ?: emptySet(),
                viewModel.pluginPanelState
            )
        }
    }

    private fun onPluginChipRemoved(pluginId: String) {
        pluginSelectionRevision += 1L
        // With no selected agent nothing is required, so every removed chip is unreferenced.
        val requiredPluginIds = selectedAgent?.requiredPluginIds ?: emptyList()
        // Plugins the agent requires stay referenced.
        if (!requiredPluginIds.toSet().contains(pluginId)) {
            viewModel.updatePluginReference(pluginId, false)
        }
        // Unlike a toggle, removing a chip clears the onboarding ownership and the pending
        // reference's plugin even when the plugin is required and stays referenced.
        if (onboardingOwnedPlugin?.pluginId == pluginId) {
            onboardingOwnedPlugin = null
        }
        if (pendingOnboardingReference?.plugin?.id == pluginId) {
            pendingOnboardingReference = pendingOnboardingReference?.copy(plugin = null)
        }
    }

    private fun onSkillQueryChanged(query: String) {
        showSkillPanel(query)
    }

    private fun onSkillQueryCleared() {
        dismissSkillPanelIfShowing()
    }

    private fun onVoiceClicked() {
        if (!requireLoginForHomeAction("voice")) return
        dismissSkillPanelIfShowing()
        composeBar.clearInputFocusAndHideKeyboard()
        ensureVoiceController().start()
    }

    private fun onModelClicked() {
        if (!requireLoginForHomeAction("model")) return
        dismissSkillPanelIfShowing()
        viewModel.refreshModels()
        modelPanelController.show(
            composeBar,
            viewModel.models.value,
            viewModel.selectedModel.value.id,
            viewModel.rcLinkType.value
        )
    }
}

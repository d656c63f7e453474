/*
 * Builds a vertical compose widget in code: optional banners and a category row stacked above a
 * card that holds the chip row, the text input, an extra action bar and the tool row. The draft
 * lives in skills, referencedPlugins and attachmentItems plus the EditText. Each change to these
 * calls renderChips and updateSendButton, which derive the chips and the send button's state. Text
 * edits pass through a TextWatcher that tracks a trailing "/query" and reports it. Send state
 * combines canSend, sending and streaming: submit sets sending, and the owner must call
 * resetSendingState or setStreaming(false) before another send. Category changes fade the row's
 * alpha, and a generation counter marks animation ends that have gone stale.
 */
package com.galnetra.work.widget

import android.animation.Animator
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.galnetra.android.app.R
import com.galnetra.work.home.InputType
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.auth.ConnectorBoundAccount
import unnamed.CatalogItem
import unnamed.ComposePluginItem
import unnamed.ExtraBarState
import unnamed.LinkReadinessState
import unnamed.Skill

/**
 * The compose bar of the work home and the chat screen: a text input with the selected skills,
 * referenced plugins and attachments above it, and a tool row (attach, plugin, model, permission
 * mode, voice, send/stop) below. Screens drive it through setters and listen through the on*
 * callbacks; the bar keeps the draft (text, skills, plugins, attachments) and the send state.
 */
class ComposeBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /** A tap on a chip or tool that stands in for a feature the screen handles. */
    enum class PlaceholderAction {
        /**
         * Within this class only MODE and PROJECT are raised, by the mode and project labels.
         */
        ATTACH,
        CLIPBOARD,
        MIC,
        PROJECT,
        MODE,
    }

    /**
     * Receives the buildFinalQuery result. It runs after sending has been set, so the owner must
     * clear sending later.
     */
    var onSubmit: ((String) -> Unit)? = null
    var onTextChanged: ((String) -> Unit)? = null
    var onAttachClick: ((View) -> Unit)? = null
    /**
     * Gets the id of the attachment whose chip was tapped. The bar does not drop the attachment
     * itself; the owner has to assign a new list to attachments.
     */
    var onAttachmentRemove: ((String) -> Unit)? = null
    /**
     * Fires only when eligibility actually changes, including the first report after the initial
     * null.
     */
    var onAutoFreeEligibilityChanged: ((Boolean) -> Unit)? = null
    var onClearAll: (() -> Unit)? = null
    var onExtraActionClick: ((ComposeExtraAction) -> Unit)? = null
    var onHomeCategoryClose: (() -> Unit)? = null
    /**
     * Fires whenever the tool row's top or bottom moves, for example when chips or a banner appear
     * above it.
     */
    var onHomeFooterLayoutChanged: (() -> Unit)? = null
    var onInputFocusChanged: ((Boolean) -> Unit)? = null
    /**
     * Called with the plugin id after the chip has already been removed from referencedPlugins.
     */
    var onOnboardingPluginRemove: ((String) -> Unit)? = null
    var onPlaceholderClick: ((PlaceholderAction) -> Unit)? = null
    var onPluginClick: ((View) -> Unit)? = null
    var onSkillQueryChanged: ((String) -> Unit)? = null
    var onSkillQueryDismiss: (() -> Unit)? = null
    var onSwitchModel: (() -> Unit)? = null
    var onVoiceClick: (() -> Unit)? = null
    /**
     * These three are private and are set only through their setter methods below.
     */
    private var onStopStreaming: (() -> Unit)? = null
    private var onAlibabaAuthBindClick: (() -> Unit)? = null
    private var onConnectorAccountsClick: (() -> Unit)? = null

    /** The input card (chips, input, extra bar, tools); its height changes animate with [composeHeightTransition]. */
    val card: LinearLayout
    /**
     * Installed on card in init; setHomeCategory takes card's transition away while the category
     * row fades.
     */
    var composeHeightTransition: LayoutTransition? = LayoutTransition()

    /** Bumped by every home category change, so callbacks of an older change can tell they are stale. */
    var categoryTransitionGeneration = 0
    /**
     * setHomeCategory treats a non-null value as a change in progress. Whoever ends the fade must
     * reset this to null before a repeated call with the same state can return early.
     */
    var categoryAnimator: Animator? = null

    private val chipRow: LinearLayout
    private val homeCategoryRow: LinearLayout
    private val homeCategoryPrefix: TextView
    private val homeCategorySuffix: TextView
    private val alibabaAuthBanner: TextView
    private val pluginAlert: TextView
    private val environmentGuideCard: TextView
    private val input: EditText
    private val extraBar: LinearLayout
    private val toolRow: LinearLayout
    private val attachButton: ImageView
    private val pluginButton: ImageView
    private val modelLabel: TextView
    private val modeLabel: TextView
    private val projectLabel: TextView
    private val connectorEntry: TextView
    private val deviceDot: TextView
    private val voiceButton: ImageView
    private val sendButton: ImageView
    /**
     * Created on first use by inflateVoicePanel and reused afterwards.
     */
    private var voicePanel: View? = null

    private val skills = mutableListOf<Skill>()
    private var referencedPlugins: List<ComposePluginItem> = emptyList()
    private var attachmentItems: List<ComposeAttachmentItem> = emptyList()
    /**
     * The text after a trailing '/', or null when the last token is not a query. It is "" while
     * only "/" has been typed.
     */
    private var skillQuery: String? = null
    /**
     * canSend is the owner's or the link's gate. sending covers the time from submit to reset.
     * streaming turns the send button into stop.
     */
    private var canSend = true
    private var sending = false
    private var streaming = false
    /**
     * Set only by the owner through setKeyboardVisible; the bar does not watch the IME itself.
     */
    private var keyboardVisible = false
    /**
     * Null means nothing has been reported yet, so the first setSourcingAutoFreeAgent call always
     * notifies.
     */
    private var autoFreeEligible: Boolean? = null

    /** Whether the input is expanded for typing or collapsed to its one-line form. */
    var currentInputType: InputType = InputType.COLLAPSED
        /**
         * Besides the methods below, the input's focus listener also sets this to INPUT.
         */
        private set

    var environmentGuideVisible: Boolean = false
        private set

    val isPluginEnvironmentAlertVisible: Boolean
        get() = pluginAlert.visibility == View.VISIBLE

    /** The accounts entry shows only while accounts or providers are listed and someone listens. */
    val isConnectorEntryVisible: Boolean
        get() = connectorEntry.visibility == View.VISIBLE

    val text: String
        get() = input.text?.toString().orEmpty()

    val currentText: String
        get() = text

    /** Blank space at the bottom of the bar (its bottom padding), counted into the screen's bottom spacing. */
    val homeFooterBottomWhitespace: Int
        get() = paddingBottom

    /** Room the home hero keeps free at its bottom so the bar, laid over it, hides nothing. */
    val homeHeroFooterReservation: Int
        get() = height

    /** Text typed by the user, ignoring whitespace. */
    val hasTextDraft: Boolean
        get() = text.isNotBlank()

    /**
     * The setter copies the list, so later changes to the caller's list do not reach the bar. Each
     * assignment redraws the chips and re-checks the send button.
     */
    var attachments: List<ComposeAttachmentItem>
        get() = attachmentItems
        set(value) {
            attachmentItems = value.toList()
            renderChips()
            updateSendButton()
        }

    /**
     * The order of the addView calls below is the on-screen order: banners, alert, guide, category
     * row, then the card.
     */
    init {
        orientation = VERTICAL
        chipRow = LinearLayout(context).apply { orientation = HORIZONTAL; visibility = View.GONE }
        // The row starts GONE with alpha 0, so the first setHomeCategory fades it in from
        // transparent.
        homeCategoryRow = LinearLayout(context).apply { orientation = HORIZONTAL; visibility = View.GONE; alpha = 0f }
        homeCategoryPrefix = TextView(context)
        homeCategorySuffix = TextView(context)
        val homeCategoryClose = ImageView(context).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            setOnClickListener {
                // The category is removed first and the owner is told afterwards.
                setHomeCategory(null)
                onHomeCategoryClose?.invoke()
            }
        }
        homeCategoryRow.addView(homeCategoryPrefix)
        homeCategoryRow.addView(homeCategorySuffix)
        homeCategoryRow.addView(homeCategoryClose)
        alibabaAuthBanner = TextView(context).apply {
            visibility = View.GONE
            setOnClickListener { onAlibabaAuthBindClick?.invoke() }
        }
        pluginAlert = TextView(context).apply {
            visibility = View.GONE
            // Tapping the alert hides it without telling the owner.
            setOnClickListener { setPluginEnvironmentAlertVisible(false) }
        }
        environmentGuideCard = TextView(context).apply {
            visibility = View.GONE
            setOnClickListener { onExtraActionClick?.invoke(ComposeExtraAction.ENVIRONMENT) }
        }
        input = EditText(context).apply {
            // Beyond six lines the input scrolls instead of growing.
            maxLines = 6
            background = null
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) currentInputType = InputType.INPUT
                onInputFocusChanged?.invoke(hasFocus)
            }
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Runs on every edit, including setText calls. The skill query is updated before the
            // send state and before the owner hears the new text.
            override fun afterTextChanged(s: Editable?) {
                val value = s?.toString().orEmpty()
                updateSkillQuery(value)
                updateSendButton()
                onTextChanged?.invoke(value)
            }
        })
        extraBar = LinearLayout(context).apply { orientation = HORIZONTAL; visibility = View.GONE }
        toolRow = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        attachButton = ImageView(context).apply {
            setImageResource(android.R.drawable.ic_menu_add)
            setOnClickListener { view -> onAttachClick?.invoke(view) }
        }
        pluginButton = ImageView(context).apply {
            setImageResource(android.R.drawable.ic_menu_manage)
            setOnClickListener { view -> onPluginClick?.invoke(view) }
        }
        modelLabel = TextView(context).apply { setOnClickListener { onSwitchModel?.invoke() } }
        modeLabel = TextView(context).apply {
            visibility = View.GONE
            setOnClickListener { onPlaceholderClick?.invoke(PlaceholderAction.MODE) }
        }
        projectLabel = TextView(context).apply {
            visibility = View.GONE
            setOnClickListener { onPlaceholderClick?.invoke(PlaceholderAction.PROJECT) }
        }
        connectorEntry = TextView(context).apply {
            visibility = View.GONE
            setOnClickListener { onConnectorAccountsClick?.invoke() }
        }
        deviceDot = TextView(context).apply { visibility = View.GONE }
        voiceButton = ImageView(context).apply {
            setImageResource(android.R.drawable.ic_btn_speak_now)
            setOnClickListener { onVoiceClick?.invoke() }
        }
        sendButton = ImageView(context).apply {
            setImageResource(android.R.drawable.ic_menu_send)
            setOnClickListener {
                // While streaming, the button stops the reply instead of sending; updateSendButton
                // keeps it enabled in that state.
                if (streaming) onStopStreaming?.invoke() else submit()
            }
        }
        // The tools scroll in the room left of voice and send, which always stay on screen.
        val tools = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // Converts 8 dp to pixels; at a density of 2.75 this is 22 px on each side of every tool.
        val toolGap = (8 * resources.displayMetrics.density).toInt()
        listOf(attachButton, pluginButton, modelLabel, modeLabel, projectLabel, connectorEntry, deviceDot)
            .forEach { it.setPaddingRelative(toolGap, 0, toolGap, 0); tools.addView(it) }
        // Width 0 with weight 1 gives the scroll view all the width that voice and send leave
        // free.
        toolRow.addView(HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false; addView(tools) },
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        listOf(voiceButton, sendButton).forEach { toolRow.addView(it) }
        card = LinearLayout(context).apply { orientation = VERTICAL }
        listOf(chipRow, input, extraBar, toolRow)
            .forEach { card.addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }
        card.layoutTransition = composeHeightTransition
        listOf(alibabaAuthBanner, pluginAlert, environmentGuideCard, homeCategoryRow, card)
            .forEach { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }
        // Only vertical moves count; a change in width alone does not notify.
        toolRow.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (top != oldTop || bottom != oldBottom) onHomeFooterLayoutChanged?.invoke()
        }
        // With empty text and no attachments, the send button starts disabled.
        updateSendButton()
    }

    /**
     * The distinct JVM name avoids a clash with setOnSubmit, the setter the onSubmit property
     * already generates with the same signature. The same applies to each renamed setter below.
     */
    @JvmName("setOnSubmitListener")
    fun setOnSubmit(listener: (String) -> Unit) { onSubmit = listener }

    @JvmName("setOnAttachClickListener")
    fun setOnAttachClick(listener: (View) -> Unit) { onAttachClick = listener }

    @JvmName("setOnAttachmentRemoveListener")
    fun setOnAttachmentRemove(listener: (String) -> Unit) { onAttachmentRemove = listener }

    @JvmName("setOnAutoFreeEligibilityChangedListener")
    fun setOnAutoFreeEligibilityChanged(listener: (Boolean) -> Unit) { onAutoFreeEligibilityChanged = listener }

    @JvmName("setOnClearAllListener")
    fun setOnClearAll(listener: () -> Unit) { onClearAll = listener }

    @JvmName("setOnExtraActionClickListener")
    fun setOnExtraActionClick(listener: (ComposeExtraAction) -> Unit) { onExtraActionClick = listener }

    @JvmName("setOnHomeFooterLayoutChangedListener")
    fun setOnHomeFooterLayoutChanged(listener: () -> Unit) { onHomeFooterLayoutChanged = listener }

    @JvmName("setOnInputFocusChangedListener")
    fun setOnInputFocusChanged(listener: (Boolean) -> Unit) { onInputFocusChanged = listener }

    @JvmName("setOnPlaceholderClickListener")
    fun setOnPlaceholderClick(listener: (PlaceholderAction) -> Unit) { onPlaceholderClick = listener }

    @JvmName("setOnPluginClickListener")
    fun setOnPluginClick(listener: (View) -> Unit) { onPluginClick = listener }

    @JvmName("setOnSkillQueryChangedListener")
    fun setOnSkillQueryChanged(listener: (String) -> Unit) { onSkillQueryChanged = listener }

    @JvmName("setOnSkillQueryDismissListener")
    fun setOnSkillQueryDismiss(listener: () -> Unit) { onSkillQueryDismiss = listener }

    @JvmName("setOnSwitchModelListener")
    fun setOnSwitchModel(listener: () -> Unit) { onSwitchModel = listener }

    @JvmName("setOnVoiceClickListener")
    fun setOnVoiceClick(listener: () -> Unit) { onVoiceClick = listener }

    /**
     * No JvmName is needed here because the private property generates no setter.
     */
    fun setOnStopStreaming(listener: () -> Unit) { onStopStreaming = listener }

    fun setOnAlibabaAuthBindClick(listener: () -> Unit) { onAlibabaAuthBindClick = listener }

    /** A null listener hides the accounts entry. */
    fun setOnConnectorAccountsClick(listener: (() -> Unit)?) {
        onConnectorAccountsClick = listener
        // A non-null listener leaves the entry as it is; visibility is re-evaluated at the next
        // setConnectorAccounts call.
        if (listener == null) connectorEntry.visibility = View.GONE
    }

    fun setText(value: String?) {
        input.setText(value.orEmpty())
        // Moves the caret to the end of the new text.
        input.setSelection(input.text?.length ?: 0)
    }

    /** The text to send: the trimmed input, without a pending "/skill" query token. */
    fun buildFinalQuery(): String {
        val value = text
        val query = skillQuery ?: return value.trim()
        return value.removeSuffix("/$query").trim()
    }

    fun selectedSkillIds(): List<String> = skills.map { it.id }

    /**
     * Removing the query through setText fires the watcher. For "hi /rev", the text becomes "hi ",
     * the last token is empty, skillQuery turns null, and onSkillQueryDismiss fires.
     */
    fun insertSkill(skill: Skill) {
        // A "/query" being typed is replaced by the chosen skill.
        skillQuery?.let { query -> setText(text.removeSuffix("/$query")) }
        // A skill whose id is already selected is not added again.
        if (skills.none { it.id == skill.id }) skills += skill
        renderChips()
        updateSendButton()
    }

    /** Fills the draft from an onboarding sample: its query, its skill and the plugin it needs. */
    fun applyOnboardingContent(queryText: String, skill: Skill?, plugin: ComposePluginItem? = null) {
        // Skills are replaced but plugins are only added to. The send button is re-checked by the
        // watcher that setText fires.
        skills.clear()
        skill?.let { skills += it }
        if (plugin != null && referencedPlugins.none { it.id == plugin.id }) {
            referencedPlugins = referencedPlugins + plugin
        }
        setText(queryText)
        renderChips()
    }

    fun setReferencedPlugins(plugins: List<ComposePluginItem>) {
        referencedPlugins = plugins.toList()
        renderChips()
    }

    @JvmName("replaceAttachments")
    fun setAttachments(items: List<ComposeAttachmentItem>) {
        attachments = items
    }

    /** Sends the draft when sending is allowed and there is text or an attachment. */
    fun submit() {
        // Each of the three flags blocks a send; a streaming tap is handled by the button itself.
        if (!canSend || sending || streaming) return
        val query = buildFinalQuery()
        // An attachment alone is enough to send, in which case the query may be "".
        if (query.isBlank() && attachmentItems.isEmpty()) return
        // The button is disabled before the owner is called, so a second tap cannot send twice.
        sending = true
        updateSendButton()
        onSubmit?.invoke(query)
    }

    fun resetSendingState() {
        sending = false
        updateSendButton()
    }

    fun showSendToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /** While a reply streams, the send button stops it. */
    fun setStreaming(value: Boolean) {
        streaming = value
        // Ending a stream also ends sending, so the bar is ready without resetSendingState.
        if (!value) sending = false
        updateSendButton()
    }

    fun setCanSend(value: Boolean) {
        canSend = value
        updateSendButton()
    }

    /** Clears text, skills and the home category; attachments stay with their owner. */
    fun clear() {
        skills.clear()
        setText("")
        // Removing the category may start its fade-out.
        setHomeCategory(null)
        renderChips()
    }

    fun requestFocusAndShowKeyboard() {
        currentInputType = InputType.INPUT
        input.requestFocus()
        // SHOW_IMPLICIT asks for the keyboard as a request that is not forced.
        imm()?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
    }

    fun clearInputFocusAndHideKeyboard() {
        imm()?.hideSoftInputFromWindow(input.windowToken, 0)
        input.clearFocus()
    }

    /** Hides the keyboard but keeps the caret; false when the keyboard was not showing. */
    fun hideKeyboardKeepingInputFocus(): Boolean {
        // Returns the IME's result; keyboardVisible is left for the owner to update.
        if (!keyboardVisible) return false
        return imm()?.hideSoftInputFromWindow(input.windowToken, 0) == true
    }

    fun setKeyboardVisible(visible: Boolean) {
        keyboardVisible = visible
    }

    fun collapseInputType() {
        currentInputType = InputType.COLLAPSED
        clearInputFocusAndHideKeyboard()
    }

    /** The category the home input was opened for, shown as "prefix suffix"; null removes it. */
    fun setHomeCategory(prefix: String?, suffix: String? = null) {
        // An empty prefix also means hide. The old texts stay during a fade-out, so the row does
        // not go blank while it fades.
        val show = !prefix.isNullOrEmpty()
        if (show) {
            homeCategoryPrefix.text = prefix
            homeCategorySuffix.text = suffix.orEmpty()
        }
        // Returns when the row already shows the wanted state and no fade is in flight. During a
        // fade the row is always VISIBLE, so visibility alone cannot tell the direction; that is
        // why the animator is also checked.
        if (show == (homeCategoryRow.visibility == View.VISIBLE) && categoryAnimator == null) return
        // The card's height transition is held back while the category row fades, and restored
        // once the newest change has settled.
        val generation = ++categoryTransitionGeneration
        // The generation was bumped first, so a settleCategoryLayout call that carries the
        // cancelled animation's number returns early.
        categoryAnimator?.cancel()
        card.layoutTransition = null
        // The row must be visible before it fades. Starting from the current alpha lets a reversal
        // continue from mid-fade, for example from 0.4 back to 0.
        homeCategoryRow.visibility = View.VISIBLE
        categoryAnimator = ObjectAnimator.ofFloat(homeCategoryRow, View.ALPHA, homeCategoryRow.alpha, if (show) 1f else 0f).apply {
            addListener(CategoryAnimationEndListener(generation, this@ComposeBar))
            start()
        }
    }

    /** The category change [generation] finished: the row keeps its final state, then the card's transition returns. */
    fun settleCategoryLayout(generation: Int) {
        if (generation != categoryTransitionGeneration) return
        // A finished fade-out leaves alpha at 0, so the row becomes GONE and its space closes.
        homeCategoryRow.visibility = if (homeCategoryRow.alpha > 0f) View.VISIBLE else View.GONE
        // Posted to the view's message queue rather than run now, carrying the generation so a
        // newer change can make it stale.
        post(RestoreLayoutTransitionTask(this, generation, this))
    }

    fun setEnvironmentGuideVisible(visible: Boolean) {
        environmentGuideVisible = visible
        environmentGuideCard.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun environmentGuideCardAnchor(): View = environmentGuideCard

    fun setPluginEnvironmentAlertVisible(visible: Boolean) {
        pluginAlert.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setAlibabaAuthBannerVisible(visible: Boolean) {
        alibabaAuthBanner.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** The input hint names the agent that will answer; null restores the default hint. */
    fun setAgentHint(name: String?) {
        // A blank name also falls back to the default hint.
        input.hint = name?.takeIf { it.isNotBlank() } ?: context.getString(R.string.work_free_input_hint)
    }

    fun setModelLabel(name: String, id: String) {
        modelLabel.text = name
        // The tag carries the model id alongside the shown name.
        modelLabel.tag = id
    }

    fun applyCatalog(catalog: CatalogItem) {
        setModelLabel(catalog.name, catalog.id)
    }

    fun setModeLabel(label: String, iconRes: Int) {
        modeLabel.text = label
        modeLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
        // Once shown, the label stays visible; no method here hides it.
        modeLabel.visibility = View.VISIBLE
    }

    fun modeButton(): View = modeLabel

    fun setProjectLabel(project: String) {
        projectLabel.text = project
        projectLabel.visibility = View.VISIBLE
    }

    fun setDeviceDot(state: String, description: String) {
        deviceDot.text = description
        // The state goes to contentDescription and the description is shown as text.
        deviceDot.contentDescription = state
        deviceDot.visibility = View.VISIBLE
    }

    /** Sending waits for a ready link; the retry action is offered when the link can retry. */
    fun setLinkReadiness(state: LinkReadinessState) {
        // This writes the same canSend flag as setCanSend, so whichever runs last decides.
        canSend = state.isReady
        updateSendButton()
    }

    /** Only agents that can run in auto-free mode make the auto-free control eligible. */
    fun setSourcingAutoFreeAgent(agent: AgentVO?) {
        // Any non-null agent counts as eligible.
        val eligible = agent != null
        if (autoFreeEligible == eligible) return
        autoFreeEligible = eligible
        onAutoFreeEligibilityChanged?.invoke(eligible)
    }

    fun setExtraBarState(state: ExtraBarState) {
        // Rebuilt on every call. Items appear in the order environment, project, permission, and
        // null items are skipped.
        extraBar.removeAllViews()
        extraBar.visibility = if (state.visible) View.VISIBLE else View.GONE
        listOfNotNull(state.environmentItem, state.projectItem, state.permissionItem).forEach { item ->
            extraBar.addView(TextView(context).apply {
                text = item.label
                isEnabled = item.enabled
                // The icon goes at the start, and the dropdown arrow at the end only when
                // showArrow is set.
                setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconRes, 0, if (item.showArrow) android.R.drawable.arrow_down_float else 0, 0)
                setTextColor(item.color)
                setOnClickListener { onExtraActionClick?.invoke(item.action) }
            })
        }
    }

    fun setConnectorAccounts(accounts: List<ConnectorBoundAccount>, providers: List<String>) {
        // Names are joined with ", ", the joinToString default.
        connectorEntry.text = accounts.joinToString { it.displayName }
        // Providers alone can show the entry, with empty text when there are no accounts.
        connectorEntry.visibility =
            if (onConnectorAccountsClick != null && (accounts.isNotEmpty() || providers.isNotEmpty())) View.VISIBLE else View.GONE
    }

    /**
     * Null while the entry is hidden.
     */
    fun getConnectorEntryForTracking(): View? = connectorEntry.takeIf { it.visibility == View.VISIBLE }

    /** The voice panel takes the place of the input while voice input runs. */
    fun inflateVoicePanel(): View {
        // Later calls return the first panel.
        voicePanel?.let { return it }
        return LayoutInflater.from(context).inflate(R.layout.view_work_compose_voice_panel, card, false).also {
            it.visibility = View.GONE
            // Inserted directly after the input, so the panel takes the input's place when the
            // input is GONE.
            card.addView(it, card.indexOfChild(input) + 1)
            voicePanel = it
        }
    }

    /**
     * If inflateVoicePanel has not run yet, this only hides the input and the tools.
     */
    fun enterVoicePresentation() {
        voicePanel?.visibility = View.VISIBLE
        input.visibility = View.GONE
        toolRow.visibility = View.GONE
        clearInputFocusAndHideKeyboard()
    }

    fun exitVoicePresentation() {
        voicePanel?.visibility = View.GONE
        input.visibility = View.VISIBLE
        toolRow.visibility = View.VISIBLE
    }

    fun resetVoicePresentation() {
        exitVoicePresentation()
    }

    /**
     * Only ' ' and '\n' separate tokens. "ask /sum" gives "sum", "line\n/x" gives "x", and "ask
     * /sum more" gives null, which dismisses an active query.
     */
    private fun updateSkillQuery(value: String) {
        // A "/word" at the end of the text is a skill query; anything else ends it.
        val token = value.substringAfterLast(' ').substringAfterLast('\n')
        val query = if (token.startsWith("/")) token.removePrefix("/") else null
        val previous = skillQuery
        skillQuery = query
        when {
            // This fires on each edit while a query stays active, including "" when only "/" has
            // been typed.
            query != null -> onSkillQueryChanged?.invoke(query)
            previous != null -> onSkillQueryDismiss?.invoke()
        }
    }

    private fun updateSendButton() {
        val hasContent = text.isNotBlank() || attachmentItems.isNotEmpty()
        // While streaming the button is always enabled as stop. Otherwise, canSend true, sending
        // false and text "hi" enable it, while only blank text with no attachments disables it.
        sendButton.isEnabled = streaming || (canSend && !sending && hasContent)
        sendButton.setImageResource(
            if (streaming) android.R.drawable.ic_media_pause else android.R.drawable.ic_menu_send,
        )
    }

    /**
     * Chips appear in the order skills, plugins, attachments, then clear-all.
     */
    private fun renderChips() {
        chipRow.removeAllViews()
        skills.forEach { skill ->
            chipRow.addView(chip(skill.name) {
                // Removing a skill chip only redraws the chips and notifies no one.
                skills.remove(skill)
                renderChips()
            })
        }
        referencedPlugins.forEach { plugin ->
            chipRow.addView(chip(plugin.displayName.ifBlank { plugin.name }) {
                referencedPlugins = referencedPlugins - plugin
                renderChips()
                onOnboardingPluginRemove?.invoke(plugin.id)
            })
        }
        attachmentItems.forEach { item ->
            chipRow.addView(chip(item.name) { onAttachmentRemove?.invoke(item.id) })
        }
        // Clear-all appears only at two or more chips; one skill plus one attachment is enough.
        if (chipRow.childCount > 1) {
            chipRow.addView(chip(context.getString(R.string.work_compose_clear_all)) {
                // clear() leaves plugins and attachments in the draft; onClearAll is the owner's
                // cue for those.
                clear()
                onClearAll?.invoke()
            })
        }
        // The row takes no space when there are no chips.
        chipRow.visibility = if (chipRow.childCount == 0) View.GONE else View.VISIBLE
    }

    /**
     * The whole chip is the tap target for removal, not just the close icon.
     */
    private fun chip(label: String, onRemove: () -> Unit): TextView = TextView(context).apply {
        text = label
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_close_clear_cancel, 0)
        setOnClickListener { onRemove() }
        layoutParams = ViewGroup.MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * Null if the service cannot be cast to InputMethodManager; callers then do nothing.
     */
    private fun imm(): InputMethodManager? =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
}

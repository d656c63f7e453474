/*
 * Shows a picker that lets the current account choose its work space, either the personal space or
 * one of its teams, and applies the choice through AccioWorkRuntime. There are two modes: a
 * full-screen login gate that cannot be dismissed, and a half-height sheet opened from settings.
 * The activity collects AppSpaceManager.state and calls render to rebuild every option row on each
 * matching emission, while loadCatalog fetches or refreshes the team list through
 * SpaceCatalogGate. Confirming in sheet mode counts running tasks first, and may ask through a
 * dialog, before selectSpace runs. Every asynchronous result is dropped if the signed-in account
 * no longer matches accountId.
 */
package com.galnetra.work.space

import android.alibaba.member.base.MemberInterface
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.galnetra.android.app.R
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.space.SpaceTelemetry.SpaceTelemetryTracker
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import unnamed.AppSpaceManager
import unnamed.AppTypefaces
import unnamed.AvatarText
import unnamed.MembershipInfo
import unnamed.dpToPx
import unnamed.ThemeUtils.isDarkTheme

class AccioWorkSpaceActivity : AppCompatActivity() {
    private lateinit var body: LinearLayout
    private lateinit var options: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var confirmContainer: View
    private lateinit var confirmProgress: View
    private lateinit var confirm: TextView
    private lateinit var loadingOverlay: View
    internal lateinit var error: TextView
    /**
     * Non-null only while the running-task dialog is showing; the dismiss listener clears it, and
     * it stops a second dialog from opening.
     */
    private var switchConfirmation: AlertDialog? = null
    /**
     * Tracker for the switch now in flight; onDestroy finishes it as "cancelled" if the switch
     * coroutine never cleared it.
     */
    private var activeTracking: SpaceTelemetryTracker? = null
    /**
     * One id per activity instance, shared by the exposure event and every switch attempt started
     * here.
     */
    private val trackingPresentationId = UUID.randomUUID().toString()
    private val trackingFlowId = SpaceTelemetry.flowId
    /**
     * Makes sure the selector_exp event is sent at most once per instance, however often render or
     * onResume post trackExposure.
     */
    private var didTrackExposure = false
    /**
     * Captured once in onCreate; async callbacks compare it with the live account to drop stale
     * results.
     */
    internal var accountId: String? = null
    private var personalPlanName: String? = null
    /**
     * The row the user has picked; while it is null the confirm button stays disabled.
     */
    private var selected: AppSpaceId? = null
    /**
     * True while selectSpace's coroutine runs; it blocks close, back and confirm, disables the
     * rows and shows the loading overlay.
     */
    internal var switching = false
    private var checkingTasks = false
    /**
     * Bottom system-bar inset saved by the insets listener so resizeList can subtract it.
     */
    private var bottomInset = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode is set before super.onCreate so that the delegate applies it as the activity
        // is created.
        delegate.localNightMode = if (isDarkTheme()) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        super.onCreate(savedInstanceState)
        // A blank account id counts as no account: the activity finishes before any view is built.
        accountId = MemberInterface.getInstance().getCurrentAccountId()?.takeIf { it.isNotBlank() }
        if (accountId == null) {
            finish()
            return
        }
        // Draws edge to edge; the insets listener in buildUi pads the body by hand instead.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            isAppearanceLightStatusBars = !isDarkTheme()
            isAppearanceLightNavigationBars = !isDarkTheme()
        }
        buildUi()
        // Skips emissions for other accounts. In the login gate, the body is revealed once a
        // loaded catalog has teams, and the gate closes when a loaded catalog has none. In sheet
        // mode, the error is hidden once no refresh is running.
        lifecycleScope.launch {
            AppSpaceManager.state.collect { state ->
                if (accountId == null || state.accountId != accountId) return@collect
                if (isLoginGate && state.catalogLoaded && state.teams.isNotEmpty()) body.visibility = View.VISIBLE
                render()
                if (isLoginGate && state.catalogLoaded) {
                    if (state.teams.isEmpty()) finish()
                } else if (!state.refreshing) {
                    error.visibility = View.GONE
                }
            }
        }
        // The plan name only feeds the personal row's subtitle. It is ignored if the activity is
        // gone or the account changed, and errors leave the default subtitle in place.
        MemberInterface.getInstance().fetchSubscriptionInfo(false, object : MemberInterface.SubscriptionInfoCallback {
            override fun onSubscriptionInfoLoaded(info: MembershipInfo?) {
                runOnUiThread {
                    if (!isFinishing && !isDestroyed && accountId == MemberInterface.getInstance().getCurrentAccountId()) {
                        personalPlanName = info?.subscription?.planName?.takeIf(String::isNotBlank)
                        render()
                    }
                }
            }

            override fun onSubscriptionInfoError(error: String?) = Unit
        })
        // When this account's catalog is already cached, the list renders at once. The login gate
        // records the bootstrap outcome and exits when there are no teams, and sheet mode starts a
        // background refresh unless one is already running. Otherwise a full load runs.
        val state = AppSpaceManager.state.value
        if (state.accountId == accountId && state.catalogLoaded) {
            render()
            if (isLoginGate && state.catalogLoaded) {
                SpaceTelemetryTracker(
                        "bootstrap_complete",
                        "page_work_space_runtime",
                        mapOf(
                                "loginType" to "interactive",
                                "hasCachedSelection" to (accountId?.let(AppSpaceManager::getSavedSpace) != null).toString(),
                                "unlockSource" to "catalog",
                        ),
                ).finish(
                        "success",
                        mapOf(
                                "catalogOutcome" to "success",
                                "teamCount" to state.teams.size.toString(),
                                "decision" to if (state.teams.isEmpty()) "enter_directly" else "show_selector",
                        ),
                )
                if (state.teams.isEmpty()) {
                    finish()
                    return
                }
            }
            // refresh = true keeps the confirm button usable while the cached list is refreshed.
            if (!isLoginGate && !state.refreshing) loadCatalog(true)
        } else {
            loadCatalog()
        }
    }

    private fun buildUi() {
        setContentView(R.layout.activity_work_space)
        val root = findViewById<FrameLayout>(R.id.space_root)
        body = findViewById(R.id.space_body)
        // The login body starts invisible so that an empty list never flashes before teams arrive.
        if (isLoginGate) {
            body.visibility = View.INVISIBLE
        }
        options = findViewById(R.id.space_options)
        scroll = findViewById(R.id.space_scroll)
        confirmContainer = findViewById(R.id.space_confirm_container)
        confirmProgress = findViewById(R.id.space_confirm_progress)
        confirm = findViewById<TextView>(R.id.space_confirm).apply { typeface = AppTypefaces.emphasis() }
        loadingOverlay = findViewById(R.id.space_loading)
        error = findViewById(R.id.space_error)
        // The scrim exists only in sheet mode; tapping it closes the sheet unless a switch is
        // running.
        findViewById<View>(R.id.space_scrim).run {
            setBackgroundColor(getColor(R.color.work_space_scrim))
            visibility = if (isLoginGate) View.GONE else View.VISIBLE
            setOnClickListener { if (!switching) finish() }
        }
        findViewById<View>(R.id.space_close).setOnClickListener { if (!switching) finish() }
        findViewById<View>(R.id.space_sheet_header).visibility = if (isLoginGate) View.GONE else View.VISIBLE
        findViewById<View>(R.id.space_login_header).visibility = if (isLoginGate) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.space_sheet_title).typeface = AppTypefaces.emphasis()
        findViewById<TextView>(R.id.space_login_title).typeface = AppTypefaces.headline()
        // In the login gate, the list region wraps its content instead of taking weight, so that
        // resizeList alone sets the scroll height. The account name falls back from nickname to
        // loginId to email, and then to an empty string.
        if (isLoginGate) {
            findViewById<View>(R.id.space_list_region).run {
                layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                    height = LinearLayout.LayoutParams.WRAP_CONTENT
                    weight = 0f
                }
            }
            body.setBackgroundResource(R.color.accio_surface_2)
            val account = MemberInterface.getInstance().getAccountInfo()
            val accountInfo = MemberInterface.getInstance().getAccioAccountInfo(false)
            val name = accountInfo?.nickName?.trim()?.takeIf(String::isNotBlank)
                    ?: account?.loginId
                    ?: account?.email
                    ?: ""
            findViewById<TextView>(R.id.space_account_name).apply {
                text = name
                typeface = AppTypefaces.emphasis()
            }
            findViewById<TextView>(R.id.space_account_email).apply {
                text = account?.email
                visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
            }
            findViewById<TextView>(R.id.space_avatar).apply {
                text = AvatarText.initials(name)
                typeface = AppTypefaces.emphasis()
            }
            listOf(scroll, confirmContainer).forEach {
                it.layoutParams = (it.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    marginStart = dpToPx(20).toInt()
                    marginEnd = dpToPx(20).toInt()
                }
            }
        } else {
            // In sheet mode, the error view is moved to sit directly above the confirm container.
            // The index is read after removal, so it is the container's current slot.
            body.removeView(error)
            body.addView(error, body.indexOfChild(confirmContainer))
        }
        // The login gate pads the top for the status bar. The bottom gets the bar inset plus 28dp
        // (login) or 16dp (sheet); for example, a 48px inset in a sheet at density 2 gives 48 + 32
        // = 80px.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            bottomInset = systemInsets.bottom
            body.setPadding(0, if (isLoginGate) systemInsets.top else 0, 0, systemInsets.bottom + dpToPx(if (isLoginGate) 28 else 16).toInt())
            insets
        }

        // One-shot listener run after root's first layout. Sheet mode makes the body half the root
        // height and anchors it at the bottom (root 2000px gives body 1000px). The list is then
        // sized now, or after the body's next layout if that is still pending.
        val layoutListener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                v.removeOnLayoutChangeListener(this)
                if (!isLoginGate) {
                    body.updateLayoutParams<FrameLayout.LayoutParams> {
                        height = (root.height * 0.5f).toInt()
                        gravity = Gravity.BOTTOM
                    }
                }
                if (body.isLaidOut && !body.isLayoutRequested) resizeList()
                else body.addOnLayoutChangeListener(LayoutListener())
            }
        }
        // If root is already laid out, no layout callback would come, so the listener is run
        // directly with placeholder coordinates.
        if (root.isLaidOut && !root.isLayoutRequested) layoutListener.onLayoutChange(root, 0, 0, 0, 0, 0, 0, 0, 0)
        else root.addOnLayoutChangeListener(layoutListener)
        confirm.tag = "accio_work_space_confirm"
        confirm.setOnClickListener {
            // Taps are ignored while a switch or task check is running or when nothing is
            // selected.
            if (switching || checkingTasks) return@setOnClickListener
            val target = selected ?: return@setOnClickListener
            val state = AppSpaceManager.state.value
            // In sheet mode, choosing the space that is already current and synced, with no resync
            // needed, is logged as a no-op attempt and just closes. The login gate always goes on
            // to selectSpace.
            if (!isLoginGate && state.synced && target == state.currentSpace && !AccioWorkRuntime.needsResync(state.accountId)) {
                SpaceTelemetry.finishAttempt(SpaceTelemetry.startSwitch(target, trackingSource, trackingPresentationId), target, noop = true)
                finish()
                return@setOnClickListener
            }
            // The login gate applies the choice directly without the running-task check.
            if (isLoginGate) selectSpace(target) else checkTasksBeforeSwitch(target)
        }
    }

    /**
     * Counts running tasks and then either switches or asks first. The result is acted on only if
     * the selection, the activity, the account, and the state's current space and generation are
     * all as they were before the count, so a stale count never drives a switch.
     */
    private fun checkTasksBeforeSwitch(target: AppSpaceId) {
        if (switching || checkingTasks || switchConfirmation != null) return
        val before = AppSpaceManager.state.value
        checkingTasks = true
        updateConfirmState()
        lifecycleScope.launch {
            var count = 0
            // Cancellation is rethrown so that it is not shown as a check failure. On other
            // failures the error is shown and the early return still runs the finally block, which
            // resets checkingTasks.
            try { count = SpaceSwitchPreflight.countRunningTasks() } catch (e: CancellationException) { throw e } catch (e: Exception) {
                error.setText(R.string.work_space_task_check_failed); error.visibility = View.VISIBLE; return@launch
            } finally { checkingTasks = false; updateConfirmState() }
            val latest = AppSpaceManager.state.value
            if (selected == target && !isFinishing && !isDestroyed && before.accountId == accountId && accountId == MemberInterface.getInstance().getCurrentAccountId() &&
                latest.currentSpace == before.currentSpace && latest.generation == before.generation) {
                if (count > 0) showSwitchConfirmation(target, count) else selectSpace(target)
            }
        }
    }

    /**
     * Asks before switching away while tasks are running. A null count uses the generic busy
     * message instead of the plural one. The state snapshot taken here is checked again when the
     * user confirms, and only an unchanged account, generation and space lead to a forced
     * selectSpace.
     */
    private fun showSwitchConfirmation(target: AppSpaceId, count: Int? = null) {
        if (isFinishing || isDestroyed || switchConfirmation != null) return
        val state = AppSpaceManager.state.value
        val theme = if (isDarkTheme()) android.R.style.Theme_Material_Dialog_Alert
        else android.R.style.Theme_Material_Light_Dialog_Alert
        lateinit var dialog: AlertDialog
        dialog = AlertDialog.Builder(this, theme)
                .setTitle(R.string.work_space_switch_confirm_title)
                .setMessage(if (count != null) resources.getQuantityString(R.plurals.work_space_running_confirm, count, count)
                        ?: getString(R.string.work_space_busy_confirm) else getString(R.string.work_space_busy_confirm))
                .setNegativeButton(R.string.work_cancel, null)
                .setPositiveButton(R.string.work_space_switch_confirm_action) { _, _ ->
                    val latest = AppSpaceManager.state.value
                    if (latest.accountId == state.accountId && latest.generation == state.generation && latest.currentSpace == state.currentSpace && accountId == MemberInterface.getInstance().getCurrentAccountId()) selectSpace(target, force = true)
                }
                .create()
        // Clearing the field on any dismissal lets a later confirm tap open a new dialog.
        dialog.setOnDismissListener { switchConfirmation = null }
        // Outside taps cannot dismiss the dialog; only its buttons or back can.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        switchConfirmation = dialog
    }

    /**
     * An explicit source extra wins; otherwise the source is derived from the mode.
     */
    private val trackingSource: String
        get() = intent.getStringExtra("space_track_source")
                ?: if (isLoginGate) "login"
                else "settings"

    /**
     * Read from the intent on every access rather than cached.
     */
    private val isLoginGate: Boolean
        get() = intent.getBooleanExtra(EXTRA_LOGIN_GATE, false)

    /**
     * A first load disables confirm until the gate returns, and a refresh leaves it alone. Results
     * are dropped if the account changed meanwhile. Fallback shows an error in the login gate only
     * when nothing is loaded. Ready starts tracking and re-renders in sheet mode, or closes an
     * empty login gate. Error always shows the error in sheet mode, but in the login gate only for
     * bootstrap failures.
     */
    private fun loadCatalog(refresh: Boolean = false) {
        val account = accountId ?: return
        if (!refresh) confirm.isEnabled = false
        lifecycleScope.launch {
            val request = AppSpaceCatalogRequest.from(account, isLoginGate, refresh)
            val result = try {
                SpaceCatalogGate.load(request, AccioWorkRuntime::refreshAppSpaceCatalog)
            } catch (e: CancellationException) {
                throw e
            } finally {
                // The finally block re-enables confirm even when the load is cancelled or throws.
                if (!refresh) confirm.isEnabled = true
            }
            if (accountId != account || accountId != MemberInterface.getInstance().getCurrentAccountId()) return@launch
            when (result) {
                SpaceCatalogLoadResult.Fallback -> if (isLoginGate) { if (!AppSpaceManager.state.value.catalogLoaded) error.visibility = View.VISIBLE }
                SpaceCatalogLoadResult.Ready -> if (!isLoginGate) {
                    SpaceTelemetry.ensureTracking(trackingSource, trackingPresentationId)
                    render()
                } else if (AppSpaceManager.state.value.teams.isEmpty()) finish()
                is SpaceCatalogLoadResult.Error -> when {
                    !isLoginGate -> error.visibility = View.VISIBLE
                    result.bootstrap -> error.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Closes if the signed-in account changed while the activity was paused. The exposure check is
     * posted so that it runs after layout, and the isInitialized guard covers the case where
     * onCreate finished early.
     */
    override fun onResume() {
        super.onResume()
        if (accountId != MemberInterface.getInstance().getCurrentAccountId()) {
            finish()
            return
        }
        if (this::options.isInitialized) options.post { trackExposure() }
    }

    /**
     * Back does nothing in the login gate or while a switch is running.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (!isLoginGate && !switching) super.onBackPressed() }

    /**
     * Dismissing the dialog here keeps it from outliving the window. A switch still in flight is
     * logged as cancelled.
     */
    override fun onDestroy() {
        switchConfirmation?.dismiss()
        activeTracking?.finish("cancelled", mapOf(
                "errorLayer" to "lifecycle",
                "errorCode" to "CANCELLED",
        ))
        super.onDestroy()
    }

    /**
     * Rebuilds every row from the current state. A selected team that has vanished is dropped.
     * Sheet mode then defaults to the current space, and the login gate defaults to the saved
     * space only while that space is personal or its team still exists.
     */
    internal fun render() {
        options.post { trackExposure() }
        val state = AppSpaceManager.state.value
        if (state.accountId != accountId) return
        if (isLoginGate) body.visibility = if (state.catalogLoaded && state.teams.isNotEmpty()) View.VISIBLE else View.INVISIBLE
        options.removeAllViews()
        if (selected?.teamId != null && state.teams.none { it.teamId == selected?.teamId }) selected = null
        if (selected == null && !isLoginGate) selected = state.currentSpace
        if (selected == null && isLoginGate) selected = accountId?.let(AppSpaceManager::getSavedSpace)?.takeIf { saved -> saved.teamId == null || state.teams.any { it.teamId == saved.teamId } }
        // Team of the current space first
        val teams = if (isLoginGate) state.teams else state.teams.sortedBy { it.identity != state.currentSpace }
        val rows = buildList {
            // The personal row is always first, followed by one row per team.
            add(AppSpaceId.personal to getString(R.string.work_space_personal_label))
            teams.forEach { team ->
                add(team.identity to team.teamName)
            }
        }
        rows.forEachIndexed { index, (id, name) ->
            if (index > 0) {
                // Rows are separated by thin dividers inset 16dp at each end; none is drawn before
                // the first row.
                options.addView(View(this).apply { setBackgroundResource(R.color.accio_outline_light_grey) }, LinearLayout.LayoutParams(-1, resources.getDimensionPixelSize(R.dimen.work_space_divider_height)).apply {
                    marginStart = dpToPx(16).toInt()
                    marginEnd = dpToPx(16).toInt()
                })
            }
            val card = layoutInflater.inflate(R.layout.item_work_space_option, options, false)
            card.findViewById<TextView>(R.id.space_option_title).apply { text = name; typeface = AppTypefaces.label() }
            // Team rows say "team space", with an owner suffix when role equals OWNER in any case.
            // A row that matches no team gets the plan name, or the default personal subtitle.
            val subtitle = state.teams.firstOrNull { it.teamId == id.teamId }?.let { if (it.role.equals("OWNER", true)) getString(R.string.work_space_owner_suffix, getString(R.string.work_sidebar_team_space)) else getString(R.string.work_sidebar_team_space) } ?: (personalPlanName ?: getString(R.string.work_space_personal_subtitle))
            card.findViewById<TextView>(R.id.space_option_subtitle).text = subtitle
            card.findViewById<ImageView>(R.id.space_option_radio).isSelected = id == selected
            // Rows are disabled during a switch; the tag is keyed by the space's stableKey.
            card.isSelected = id == selected; card.contentDescription = "$name, $subtitle"; card.tag = "accio_work_space_option_${id.stableKey}"; card.isEnabled = !switching
            // Picking a row clears any error and re-renders the whole list so the radio state
            // follows.
            card.setOnClickListener { selected = id; error.visibility = View.GONE; render() }
            options.addView(card)
        }
        updateConfirmState(); loadingOverlay.visibility = if (switching) View.VISIBLE else View.GONE
        // Sizing is posted so that it runs once the new rows are laid out.
        body.post { resizeList() }
    }

    /**
     * Login gate only: the scroll height is capped at the smaller of the list's natural height and
     * the free space, with the free space floored at 72dp. For example, with body 1600, top
     * padding 80, inset 48, header 400, 112dp = 224 and no error, the free space is 848. A 1200px
     * list becomes 848, while a 300px list stays 300.
     */
    internal fun resizeList() {
        if (!isLoginGate || body.height == 0 || scroll.width == 0) return
        // Measures the rows at the scroll's exact width with unlimited height to get their natural
        // height.
        options.measure(View.MeasureSpec.makeMeasureSpec(scroll.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val header = findViewById<View>(if (isLoginGate) R.id.space_login_header else R.id.space_sheet_header); val available = body.height - body.paddingTop - bottomInset - header.height - dpToPx(112).toInt() - if (error.visibility == View.VISIBLE) dpToPx(32).toInt() else 0
        val target = options.measuredHeight.coerceAtMost(available.coerceAtLeast(dpToPx(72).toInt()))
        if (scroll.layoutParams.height != target) scroll.layoutParams = scroll.layoutParams.apply { height = target }
    }

    /**
     * Applies the choice through the runtime. force marks running tasks as confirmed by the user.
     * A switch exception's message is shown as is, other exceptions are wrapped in a detail
     * string, and cancellation is rethrown, leaving activeTracking for onDestroy.
     */
    private fun selectSpace(target: AppSpaceId, force: Boolean = false) {
        val account = accountId ?: return
        val tracker = SpaceTelemetry.startSwitch(target, trackingSource, trackingPresentationId, force)
        activeTracking = tracker; switching = true; error.visibility = View.GONE; render()
        lifecycleScope.launch {
            var ok = false; var message: String? = null
            try { ok = AccioWorkRuntime.selectAppSpace(account, target, SpaceSwitchPreconditions.userConfirmed(force).confirmedRunningTasks).getOrThrow().let { true } } catch (e: AppSpaceSwitchException) { message = e.message } catch (e: CancellationException) { throw e } catch (e: Exception) { message = getString(R.string.work_space_sync_failed_detail, e.message ?: e.javaClass.simpleName) }
            // The tracker and flags are reset before the account check, so even a stale result
            // unblocks the UI.
            tracker.finish(if (ok) "success" else "failure"); activeTracking = null; switching = false
            if (accountId != account) return@launch
            // Success closes the activity. Failure keeps it open with the message and re-renders
            // so the rows become enabled again.
            if (ok && !isFinishing && !isDestroyed) finish() else { error.text = message ?: getString(R.string.work_space_sync_failed); error.visibility = View.VISIBLE; render() }
        }
    }

    /**
     * Confirm is enabled only with a selection and no switch, task check or catalog refresh
     * running.
     */
    private fun updateConfirmState() {
        confirm.isEnabled = selected != null && !switching && !checkingTasks && !AppSpaceManager.state.value.refreshing
        // During the task check the button stays fully opaque and blank, so that the progress view
        // shows on it; the content description reads "loading" instead.
        confirm.alpha = if (checkingTasks) 1f else if (confirm.isEnabled) 1f else .35f
        confirm.text = if (checkingTasks) "" else getString(R.string.work_space_confirm_button)
        confirm.contentDescription = getString(if (checkingTasks) R.string.work_loading else R.string.work_space_confirm_button)
        confirmProgress.visibility = if (checkingTasks) View.VISIBLE else View.GONE
    }

    /**
     * Sends the exposure event once, and only when the list is resumed, visible, laid out, not
     * switching, and belongs to this account. In the login gate, the catalog must also be loaded
     * with teams.
     */
    private fun trackExposure() {
        val state = AppSpaceManager.state.value
        if (didTrackExposure || isFinishing || isDestroyed || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || !options.isShown || options.height == 0 || switching || state.accountId != accountId || (isLoginGate && (!state.catalogLoaded || state.teams.isEmpty()))) return
        didTrackExposure = true
        SpaceTelemetry.track("selector_exp", params = mapOf(
                "flowId" to trackingFlowId,
                "presentationId" to trackingPresentationId,
                "entrySource" to trackingSource,
                "teamCount" to state.teams.size.toString(),
                "fromSpaceKind" to SpaceTelemetry.spaceKind(state.currentSpace.teamId),
                "preselectedKind" to (selected?.let { SpaceTelemetry.spaceKind(it.teamId) } ?: "none"),
        ))
    }

    /**
     * One-shot listener that sizes the list after the body's next layout.
     */
    private inner class LayoutListener : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) { v.removeOnLayoutChangeListener(this); resizeList() }
    }

    companion object {
        private const val EXTRA_LOGIN_GATE = "login_gate"

        /**
         * Builds a login-gate intent with the source set to "login".
         */
        fun createLoginIntent(context: Context): Intent = Intent(context, AccioWorkSpaceActivity::class.java).putExtra("space_track_source", "login").putExtra(EXTRA_LOGIN_GATE, true)

        fun launch(context: Context, loginGate: Boolean, source: String = if (loginGate) "login" else "settings") {
            // Only a settings launch starts a fresh shared presentation id before the activity
            // opens.
            if (source == "settings") SpaceTelemetry.setPresentationId(UUID.randomUUID().toString())
            context.startActivity(Intent(context, AccioWorkSpaceActivity::class.java).putExtra("space_track_source", source).putExtra(EXTRA_LOGIN_GATE, loginGate))
        }
    }
}

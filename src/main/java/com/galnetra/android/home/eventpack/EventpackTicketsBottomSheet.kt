/*
 * Shows a bottom sheet that loads the user's event tickets, pages through them sideways with a dot
 * indicator, and lets the user save the visible ticket as an image or open the official site.
 * onViewCreated binds the views and starts loadTickets, whose callbacks drop any result whose
 * captured token no longer matches requestToken. A successful load posts render, which inflates
 * one page per ticket, builds the dots and installs a touch listener. That listener drives
 * settlePageWhenScrollStops, which keeps currentPage in step with the dots and saveCurrentTicket.
 * onDestroyView bumps the token and nulls the view fields, so late callbacks and posted work find
 * nothing to update.
 */
package com.galnetra.android.home.eventpack

import android.alibaba.member.base.MemberInterface
import android.alibaba.support.analytics.PageTrackInfo
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import android.nirvana.core.async.TaskFactory

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.galnetra.android.app.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.util.Locale

import kotlin.math.max

import unnamed.AccioDPLToast
import unnamed.EventPackTracker

/**
 * View fields are nullable because they are only valid between onViewCreated and onDestroyView;
 * every use goes through a safe call.
 */
class EventpackTicketsBottomSheet : BottomSheetDialogFragment() {
    private var ticketPager: HorizontalScrollView? = null
    private var ticketPages: LinearLayout? = null
    private var pageIndicator: LinearLayout? = null
    private var loading: View? = null
    private var error: View? = null
    private var ticketsContent: View? = null
    private var emptyContent: View? = null
    /**
     * Set by render and read by saveCurrentTicket, which picks the ticket at currentPage from it.
     */
    private var currentResponse: EventpackRepository.TicketResponse? = null
    /**
     * Zero-based index of the page shown; reset to 0 by render and changed by dot clicks and by
     * the scroll settle check.
     */
    private var currentPage: Int = 0
    /**
     * Incremented for each request and on view destruction; callbacks compare their captured copy
     * against it to detect stale results.
     */
    private var requestToken: Int = 0
    /**
     * Blocks overlapping loads; cleared only by a callback holding the current token or by
     * onDestroyView.
     */
    private var requestInFlight: Boolean = false
    /**
     * Set just before the image insert starts and cleared in onTicketSaved, so repeated save taps
     * start only one insert at a time.
     */
    private var isSavingTicket: Boolean = false
    private val analyticsPage: PageTrackInfo = EventPackTracker.createPageInfo()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before the dialog is created, to take effect.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog =
            super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The sheet container and window are only ready once the dialog is shown, so they are
        // configured in the show listener.
        dialog.setOnShowListener {
            dialog.findViewById<View>(R.id.design_bottom_sheet)?.let { sheet ->
                sheet.setBackgroundResource(R.drawable.bg_eventpack_modal)
                BottomSheetBehavior.from(sheet).apply {
                    // Opening fully expanded with skipCollapsed means a drag down dismisses the
                    // sheet rather than stopping at a collapsed height.
                    state = BottomSheetBehavior.STATE_EXPANDED
                    skipCollapsed = true
                }
            }
            // Draws behind a transparent navigation bar, drops the system contrast scrim on Q and
            // later, and picks light bar icons unless night mode is on.
            dialog.window?.let { window ->
                window.navigationBarColor = Color.TRANSPARENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    window.isNavigationBarContrastEnforced = false
                }
                // Only the night bits of uiMode are compared, so other uiMode flags cannot affect
                // the result.
                val isDarkMode = resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK ==
                    Configuration.UI_MODE_NIGHT_YES
                WindowInsetsControllerCompat(window, window.decorView)
                    .isAppearanceLightNavigationBars = !isDarkMode
                // These layout flags let content extend under the navigation bar; the inset
                // listener in onViewCreated pads the root to compensate.
                window.decorView.systemUiVisibility =
                    window.decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            }
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_eventpack_tickets, container, false)
    }

    override fun onDestroyView() {
        // Invalidates repository callbacks of requests still in flight.
        requestToken += 1
        requestInFlight = false
        // With the listener removed and ticketPager nulled, pending settle checks fail their
        // identity test, and posted UI updates reach only null fields.
        ticketPager?.setOnTouchListener(null)
        ticketPages = null
        pageIndicator = null
        loading = null
        error = null
        ticketsContent = null
        emptyContent = null
        ticketPager = null
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        EventPackTracker.trackClick(analyticsPage, "dismiss")
        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Captured once so each inset dispatch adds to the layout's own padding instead of piling
        // up; a 16px base with a 48px bar gives 64px every time.
        val baseBottomPadding = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { root, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            root.setPadding(
                root.paddingLeft,
                root.paddingTop,
                root.paddingRight,
                baseBottomPadding + insets.bottom
            )
            windowInsets
        }
        // Requests a fresh dispatch so the listener runs even if insets were already delivered
        // before it was set.
        ViewCompat.requestApplyInsets(view)
        ticketPages = view.findViewById(R.id.eventpack_ticket_pages)
        ticketPager = view.findViewById(R.id.eventpack_ticket_pager)
        pageIndicator = view.findViewById(R.id.eventpack_page_indicator)
        loading = view.findViewById(R.id.eventpack_loading)
        error = view.findViewById(R.id.eventpack_error)
        ticketsContent = view.findViewById(R.id.eventpack_ticket_content)
        emptyContent = view.findViewById(R.id.eventpack_empty_content)
        view.findViewById<View>(R.id.eventpack_close).setOnClickListener {
            EventPackTracker.trackClick(analyticsPage, "close")
            dismiss()
        }
        view.findViewById<View>(R.id.eventpack_save).setOnClickListener {
            saveCurrentTicket()
        }
        view.findViewById<View>(R.id.eventpack_get_tickets).setOnClickListener {
            openOfficialWebsite()
        }
        view.findViewById<TextView>(R.id.eventpack_official_url).apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener { openOfficialWebsite() }
        }
        view.findViewById<View>(R.id.eventpack_retry).setOnClickListener { retryTickets() }
        loadTickets()
    }

    /**
     * Ignored while a request is pending, and the UI switches to loading before the fetch. Both
     * callbacks return early if the fragment is detached or a newer request or destroyed view has
     * changed the token, so only the latest request updates the UI.
     */
    private fun loadTickets(retry: Boolean = false) {
        if (requestInFlight) {
            return
        }
        requestInFlight = true
        requestToken += 1
        val token = requestToken
        EventPackTracker.trackEvent(
            analyticsPage,
            "request_start",
            mapOf("retry" to retry.toString())
        )
        loading?.visibility = View.VISIBLE
        error?.visibility = View.GONE
        ticketsContent?.visibility = View.GONE
        emptyContent?.visibility = View.GONE
        loading?.findViewById<TextView>(R.id.eventpack_loading_message)
            ?.text = getString(R.string.eventpack_loading)
        EventpackRepository.fetchTickets(object : EventpackRepository.Callback {
            override fun onSuccess(value: EventpackRepository.TicketResponse, elapsedMs: Long) {
                // The flag is cleared after the stale check, so a stale callback cannot unblock a
                // newer request that is still pending.
                if (!isAdded || token != requestToken) return
                requestInFlight = false
                EventPackTracker.trackEvent(
                    analyticsPage,
                    "request_success",
                    mapOf(
                        "elapsed_ms" to elapsedMs.toString(),
                        "ticket_count" to value.tickets.size.toString(),
                        "retry" to retry.toString()
                    )
                )
                // Posted onto the view; if the view is already gone nothing renders, though the
                // in-flight flag has been cleared.
                view?.post { render(value) }
            }

            override fun onError(
                message: String,
                category: EventpackRepository.FailureCategory,
                elapsedMs: Long
            ) {
                if (!isAdded || token != requestToken) return
                requestInFlight = false
                EventPackTracker.trackEvent(
                    analyticsPage,
                    "request_failure",
                    mapOf(
                        "elapsed_ms" to elapsedMs.toString(),
                        "failure_category" to category.name.lowercase(Locale.ROOT),
                        "retry" to retry.toString()
                    )
                )
                // Shows the error panel with its retry button; the ticket and empty panels stay
                // hidden from the loading step.
                view?.post {
                    loading?.visibility = View.GONE
                    error?.visibility = View.VISIBLE
                    error?.findViewById<TextView>(R.id.eventpack_error_message)
                        ?.text = getString(R.string.eventpack_error)
                }
            }
        })
    }

    /**
     * A null or blank URI counts as failure. The saving flag is cleared before the attachment
     * check, so a result arriving after detachment still unblocks later saves.
     */
    private fun onTicketSaved(uri: String?) {
        isSavingTicket = false
        EventPackTracker.trackEvent(
            analyticsPage,
            "save_result",
            mapOf("result" to if (uri.isNullOrBlank()) "failed" else "success")
        )
        val activity = activity
        if (!isAdded || activity == null) {
            return
        }
        if (uri.isNullOrBlank()) {
            Toast.makeText(activity, R.string.eventpack_save_failed, Toast.LENGTH_SHORT).show()
        } else {
            AccioDPLToast.showSuccessWithPosition(
                activity,
                getString(R.string.eventpack_save_success),
                true
            )
        }
    }

    private fun openOfficialWebsite() {
        EventPackTracker.trackClick(analyticsPage, "official_site")
        // ACTION_VIEW with the BROWSABLE category; if no app handles it, the exception is turned
        // into a toast instead of a crash.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.eventpack_official_url)))
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                requireContext(),
                R.string.eventpack_browser_unavailable,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Resets the page to 0, then shows either the empty state with the account email or one page
     * per ticket plus the dot indicator.
     */
    private fun render(response: EventpackRepository.TicketResponse) {
        currentResponse = response
        currentPage = 0
        loading?.visibility = View.GONE
        // The empty path returns before the pager and indicator are touched, so no touch listener
        // is installed.
        if (response.tickets.isEmpty()) {
            emptyContent?.visibility = View.VISIBLE
            renderEmail()
            EventPackTracker.trackExposure(analyticsPage, "empty_state")
            return
        }
        EventPackTracker.trackExposure(
            analyticsPage,
            "tickets",
            mapOf("ticket_count" to response.tickets.size.toString())
        )
        ticketsContent?.visibility = View.VISIBLE
        // Clears earlier pages so a render after a retry does not append to old ones.
        ticketPages?.removeAllViews()
        response.tickets.forEachIndexed { index, ticket ->
            val page =
                layoutInflater.inflate(R.layout.item_eventpack_ticket, ticketPages, false)
            val qrView = page.findViewById<EventpackQrCodeView>(R.id.eventpack_qr)
            qrView.qrData = ticket.qrData
            // The page is still added when the QR data is empty, keeping page indexes equal to
            // ticket indexes; saveCurrentTicket relies on that.
            if (TextUtils.isEmpty(ticket.qrData)) {
                page.findViewById<View>(R.id.eventpack_qr_error).visibility = View.VISIBLE
            }
            page.tag = index
            ticketPages?.addView(page)
        }
        renderPageIndicator(response.tickets.size)
        // Returning false leaves scrolling to the scroll view; on lift or cancel it starts polling
        // from the current scrollX to snap to a page.
        ticketPager?.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP ||
                event.action == MotionEvent.ACTION_CANCEL
            ) {
                settlePageWhenScrollStops(
                    view as HorizontalScrollView,
                    response.tickets.size,
                    view.scrollX
                )
            }
            false
        }
        // Posted so the pager has been measured. Each page is then sized to the pager width, so
        // page i starts at i times that width, which the settle math and dot clicks assume. If the
        // width is still 0, pages keep their inflated size.
        ticketPager?.post {
            val pageWidth = ticketPager?.width ?: 0
            if (pageWidth > 0) {
                val childCount = ticketPages?.childCount ?: 0
                for (index in 0 until childCount) {
                    ticketPages?.getChildAt(index)?.layoutParams =
                        LinearLayout.LayoutParams(pageWidth, LinearLayout.LayoutParams.WRAP_CONTENT)
                }
                ticketPages?.requestLayout()
            }
            ticketPager?.scrollTo(0, 0)
        }
    }

    /**
     * Shows the signed-in account's email. Missing values, values without '@'
     * and masked values containing '*' show the unavailable label instead.
     */
    private fun renderEmail() {
        val emailView = view?.findViewById<TextView>(R.id.eventpack_empty_email) ?: return
        val email = MemberInterface.getInstance()
            .accountInfo
            ?.email
            ?.trim()
            .orEmpty()
        val unavailableLabel = if (!email.contains('@') || email.contains('*')) {
            getString(R.string.eventpack_email_unavailable)
        } else {
            getString(R.string.eventpack_empty_email, email)
        }
        emailView.visibility = View.VISIBLE
        emailView.text = unavailableLabel
    }

    /**
     * Hidden for zero or one page. Dots are 6dp with 4dp side margins; at density 2.0 that is a
     * 12px dot with 8px on each side, and max keeps the dot at least 1px.
     */
    private fun renderPageIndicator(pageCount: Int) {
        val indicator = pageIndicator ?: return
        indicator.removeAllViews()
        indicator.visibility = if (pageCount > 1) View.VISIBLE else View.GONE
        if (pageCount <= 1) {
            return
        }
        val density = resources.displayMetrics.density
        val size = max((6 * density).toInt(), 1)
        val horizontalMargin = (4 * density).toInt()
        for (index in 0 until pageCount) {
            val dot = View(requireContext())
            // mutate gives each dot its own drawable, so per-dot tinting cannot leak into other
            // users of the resource.
            dot.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_eventpack_page_dot)
                ?.mutate()
            dot.layoutParams = LinearLayout.LayoutParams(size, size).also { params ->
                params.marginStart = horizontalMargin
                params.marginEnd = horizontalMargin
            }
            dot.tag = index
            // A dot tap scrolls to index times the pager width and updates currentPage directly,
            // without waiting for the settle check.
            dot.setOnClickListener {
                currentPage = index
                ticketPager?.smoothScrollTo((ticketPager?.width ?: 0) * currentPage, 0)
                updatePageIndicator(index)
                EventPackTracker.trackClick(
                    analyticsPage,
                    "ticket_switch",
                    mapOf("page" to (index + 1).toString(), "ticket_count" to pageCount.toString())
                )
            }
            indicator.addView(dot)
        }
        // Marks the first dot as selected, matching the page reset in render.
        updatePageIndicator(0)
    }

    /**
     * Checked here as well as in loadTickets so a tap during a pending load is not tracked as a
     * retry.
     */
    private fun retryTickets() {
        if (requestInFlight) {
            return
        }
        EventPackTracker.trackClick(analyticsPage, "retry")
        loadTickets(retry = true)
    }

    /**
     * Checks run in order: no response returns silently, missing QR data shows the unavailable
     * toast, an unmeasured page shows the failure toast, and a save already running returns
     * silently; only then is the page captured.
     */
    private fun saveCurrentTicket() {
        EventPackTracker.trackClick(
            analyticsPage,
            "save",
            mapOf("page" to (currentPage + 1).toString())
        )
        val response = currentResponse ?: return
        val ticket = response.tickets.getOrNull(currentPage)
        val qrData = ticket?.qrData?.takeUnless { it.isBlank() }
        if (qrData == null) {
            EventPackTracker.trackEvent(
                analyticsPage,
                "save_result",
                mapOf("result" to "no_qr")
            )
            Toast.makeText(
                requireContext(),
                getString(R.string.eventpack_qr_unavailable),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // getChildAt uses the same index as the ticket because render adds exactly one page per
        // ticket, in order.
        val page = ticketPages?.getChildAt(currentPage) ?: return
        if (page.width <= 0 || page.height <= 0) {
            EventPackTracker.trackEvent(
                analyticsPage,
                "save_result",
                mapOf("result" to "render_failed")
            )
            Toast.makeText(requireContext(), getString(R.string.eventpack_save_failed), Toast.LENGTH_SHORT).show()
            return
        }
        if (isSavingTicket) {
            return
        }
        isSavingTicket = true
        // The page is drawn into the bitmap before the job is queued, so the snapshot reflects the
        // page as it is now.
        val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
        page.draw(Canvas(bitmap))
        val contentResolver = requireContext().applicationContext.contentResolver
        val ticketTitle = "event-ticket-${currentPage + 1}"
        // insertImage yields a URI string or null. The bitmap is recycled in finally whether the
        // insert returns or throws, and both outcomes end in onTicketSaved, with an error passed
        // as null.
        TaskFactory.forJob {
            try {
                MediaStore.Images.Media.insertImage(contentResolver, bitmap, ticketTitle, "EventPack ticket")
            } finally {
                bitmap.recycle()
            }
        }
        .onSuccess { savedUri -> onTicketSaved(savedUri) }
        .onError { onTicketSaved(null) }
        .execute()
    }

    /**
     * Re-checks every PAGE_SETTLE_CHECK_MS and reschedules with the new position while scrollX
     * keeps changing, so it snaps only after a fling stops. For example, width 1000 and scrollX
     * 1600 give (1600 + 500) / 1000 = 2; with two tickets this is clamped to page 1.
     */
    private fun settlePageWhenScrollStops(
        pager: HorizontalScrollView,
        ticketCount: Int,
        lastScrollX: Int
    ) {
        pager.postDelayed({
            // Stops if the view was destroyed or the pager was replaced since the check was
            // scheduled.
            if (view == null || ticketPager !== pager) {
                return@postDelayed
            }
            val currentScrollX = pager.scrollX
            if (currentScrollX != lastScrollX) {
                settlePageWhenScrollStops(pager, ticketCount, currentScrollX)
                return@postDelayed
            }
            // max with 1 prevents division by zero when the pager has no width yet.
            val pageWidth = max(pager.width, 1)
            val settledPage = ((currentScrollX + pageWidth / 2) / pageWidth)
                .coerceIn(0, ticketCount - 1)
            pager.smoothScrollTo(pageWidth * settledPage, 0)
            // The snap scroll runs on every settle, but currentPage, the dots and tracking change
            // only when the page actually changes.
            if (settledPage != currentPage) {
                currentPage = settledPage
                updatePageIndicator(settledPage)
                EventPackTracker.trackClick(
                    analyticsPage,
                    "ticket_switch",
                    mapOf("page" to (settledPage + 1).toString(), "ticket_count" to ticketCount.toString())
                )
            }
        }, PAGE_SETTLE_CHECK_MS)
    }

    /**
     * Tints the selected dot with one color and the rest with another. The content description is
     * formatted with the 1-based position and the dot count; for example, index 1 of three dots
     * passes 2 and 3.
     */
    private fun updatePageIndicator(selectedIndex: Int) {
        val indicator = pageIndicator ?: return
        val context = context ?: return
        val selectedColor = ContextCompat.getColor(context, R.color.accio_on_primary)
        val unselectedColor = ContextCompat.getColor(context, R.color.eventpack_page_dot)
        for (index in 0 until indicator.childCount) {
            indicator.getChildAt(index).backgroundTintList = ColorStateList.valueOf(
                if (index == selectedIndex) selectedColor else unselectedColor
            )
        }
        indicator.contentDescription = getString(
            R.string.eventpack_page_format,
            selectedIndex + 1,
            indicator.childCount
        )
    }

    companion object {
        /**
         * Delay between scroll position checks while waiting for a scroll to come to rest.
         */
        private const val PAGE_SETTLE_CHECK_MS = 80L

        fun newInstance(): EventpackTicketsBottomSheet {
            return EventpackTicketsBottomSheet()
        }
    }
}

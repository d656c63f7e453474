/*
 * Builds and runs a bottom-sheet dialog that lists task cards, reports which cards are exposed on
 * screen, and reports how it was closed. The init block assembles a TaskSheetLayout holding a
 * vertical column. The column's weighted NestedScrollView carries the optional welcome line, the
 * header and one view per card, with a "maybe later" row pinned below it; a close button and an
 * optional drag handle are overlaid at the top. When shown, the sheet is forced expanded and
 * height-capped, then onVisible decides whether it stays; a yes starts the repeating exposure tick
 * over the card views. Every close path sets closeReason and ends in the dismiss listener, which
 * stops the tick and passes the reason to onClose unless the sheet was detached for recreation.
 */
package com.galnetra.work.home.promotions

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import com.galnetra.android.app.R
import com.galnetra.work.runtime.vo.AgentVO
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import unnamed.AppUtils
import unnamed.FontManager
import unnamed.GradientBackgroundDrawable
import unnamed.HomeTaskCard
import unnamed.HomeTaskCardsConfig
import unnamed.ThemeUtils
import unnamed.VisibilityGate
import unnamed.isVisibleOnScreen

internal class HomeTaskCardsSheet(
    context: Context,
    val config: HomeTaskCardsConfig,
    agents: Map<String, AgentVO>,
    onVisible: () -> Boolean,
    onClose: (String) -> Unit,
    onCard: (HomeTaskCard) -> Unit,
    onCardVisible: (HomeTaskCard) -> Unit,
) : BottomSheetDialog(context, R.style.BottomSheetDialogTheme) {
    /**
     * Given a card id, whether its view is on screen and the current elapsed time, decides whether
     * the tick reports that card.
     */
    private val exposure = VisibilityGate()
    /**
     * Filled in card order during init; the exposure tick walks only these pairs.
     */
    private val cardViews = mutableListOf<Pair<HomeTaskCard, View>>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Passed to onClose on dismiss; stays "close" if the dialog is dismissed without close() or a
     * cancel setting another reason.
     */
    private var closeReason = "close"
    /**
     * Set by close() so only the first close request sets the reason; it also stops the tick and
     * the visibility confirmation.
     */
    private var isClosing = false
    private var actionTaken = false
    /**
     * True only after onVisible approved the shown sheet; the tick does nothing until then.
     */
    private var visibleConfirmed = false
    /**
     * When set, dismissing skips onClose, so a sheet torn down for recreation reports no close.
     */
    private var detachedForRecreation = false

    // Reports card exposure every 100 ms while the sheet is shown and confirmed visible.
    private val exposureTick = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop, so no further checks are scheduled once
            // the sheet hides, starts closing or is unconfirmed.
            if (!isShowing || isClosing || !visibleConfirmed) return
            cardViews.forEach { (card, view) ->
                if (exposure.shouldRender(
                        card.cardId,
                        view.isVisibleOnScreen(),
                        SystemClock.elapsedRealtime(),
                    )
                ) {
                    onCardVisible(card)
                }
            }
            handler.postDelayed(this, 100L)
        }
    }

    fun close(reason: String) {
        // Repeated calls are ignored: tapping "maybe later" and then the close button reports only
        // "later".
        if (isClosing) return
        isClosing = true
        closeReason = reason
        dismiss()
    }

    fun detachForRecreation() {
        detachedForRecreation = true
        handler.removeCallbacks(exposureTick)
        dismiss()
    }

    init {
        // Back press and swipe-to-hide cancel only for dismissible configs; outside taps never
        // cancel and are handled by the touch_outside listener set on show.
        setCancelable(config.isDismissible)
        setCanceledOnTouchOutside(false)

        val sheetLayout = TaskSheetLayout(context).apply {
            background = GradientBackgroundDrawable(context)
            clipToOutline = true
        }

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // This 20 dp top padding, the 20 dp "later" row and its two 16 dp margins make up the
            // 72 dp that TaskSheetLayout adds to the scrolling content's height.
            setPadding(0, dp(context, 20), 0, 0)
        }
        sheetLayout.addView(
            content,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )

        val scrollView = NestedScrollView(context).apply {
            isFillViewport = false
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        // Height 0 with weight 1 gives the scroll view whatever is left after the "later" row, so
        // long lists scroll while that row stays visible.
        content.addView(
            scrollView,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
        )

        val scrollContent = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            setPadding(dp(context, 20), 0, dp(context, 20), 0)
        }
        // Must be set before the first measure, because TaskSheetLayout reads this lateinit field
        // in onMeasure.
        sheetLayout.scrollingContent = scrollContent
        scrollView.addView(scrollContent, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        if (config.panel.welcomeText.isNotEmpty()) {
            val titleView = createTextView(context, config.panel.welcomeText, 18f, true).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER_VERTICAL
                // The 52 dp end padding keeps the title clear of the 44 dp close button overlaid
                // at the top end.
                setPadding(0, 0, dp(context, 52), 0)
            }
            scrollContent.addView(titleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 32)))
        }

        scrollContent.addView(
            TaskTitleHeader(context, config.panel),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                if (config.panel.welcomeText.isNotEmpty()) {
                    topMargin = dp(context, 8)
                }
            },
        )

        config.cards.forEachIndexed { index, card ->
            val cardView = createCardView(
                context,
                card,
                config.isDismissible,
                config.isCompactLayout(),
                agents[card.agentKey],
            ) { handleCardTap(this@HomeTaskCardsSheet, onCardVisible, card, onCard) }
            cardViews += card to cardView
            scrollContent.addView(
                cardView,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    // Only cards after the first get the 12 dp gap.
                    if (index > 0) {
                        topMargin = dp(context, 12)
                    }
                },
            )
        }

        val later = createTextView(context, context.getString(R.string.work_task_maybe_later), 14f, false).apply {
            typeface = FontManager.getMediumTypeface()
            gravity = Gravity.CENTER
            setTextColor(AppUtils.getColorSafe(R.color.work_task_secondary))
            setOnClickListener { closeLater(this@HomeTaskCardsSheet, it) }
        }
        content.addView(
            later,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 20)).apply {
                topMargin = dp(context, 16)
                bottomMargin = dp(context, 16)
            },
        )

        val close = ImageView(context).apply {
            setImageResource(R.drawable.ic_work_sheet_close)
            setColorFilter(if (ThemeUtils.isDarkMode()) 0xFFFFFFFF.toInt() else 0xFF222222.toInt())
            contentDescription = context.getString(R.string.work_close)
            setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12))
            setOnClickListener { closeFromButton(this@HomeTaskCardsSheet, it) }
        }
        sheetLayout.addView(
            close,
            FrameLayout.LayoutParams(dp(context, 44), dp(context, 44), Gravity.TOP or Gravity.END).apply {
                topMargin = dp(context, 10)
                marginEnd = dp(context, 12)
            },
        )

        if (config.isDismissible) {
            sheetLayout.addView(
                View(context).apply {
                    setBackgroundResource(R.drawable.bg_sheet_handle)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                FrameLayout.LayoutParams(dp(context, 40), dp(context, 4), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                    topMargin = dp(context, 8)
                },
            )
        }
        setContentView(sheetLayout)

        // A cancel runs this before its dismiss: a hidden behavior state means the sheet was
        // swiped away; anything else counts as back.
        setOnCancelListener {
            closeReason = if (behavior.state == BottomSheetBehavior.STATE_HIDDEN) "swipe" else "back"
        }
        // The tick is removed first, then onClose receives the reason unless the sheet was
        // detached for recreation.
        setOnDismissListener {
            handler.removeCallbacks(exposureTick)
            if (!detachedForRecreation) {
                onClose(closeReason)
            }
        }
        setOnShowListener {
            // An outside tap goes through close() with reason "outside", whatever
            // config.isDismissible is.
            findViewById<View>(R.id.touch_outside)?.setOnClickListener { closeOutside(this@HomeTaskCardsSheet, it) }
            findViewById<View>(R.id.design_bottom_sheet)?.let { sheet ->
                sheet.background = ColorDrawable(Color.TRANSPARENT)
                val root = window?.decorView
                val insets = root?.let(ViewCompat::getRootWindowInsets)
                    ?.getInsets(WindowInsetsCompat.Type.systemBars())
                // Falls back to the display height when the decor view has no height yet.
                val screenHeight = root?.height?.takeIf { it > 0 } ?: context.resources.displayMetrics.heightPixels
                val extraHeight = (insets?.top ?: 0) + (insets?.bottom ?: 0)
                // Example: a 2400 px screen with insets of 100 and 50 gives min(2160, 2250) =
                // 2160; coerceAtLeast(1) keeps the cap positive if the insets exceed the screen.
                sheetLayout.maximumHeight = minOf(
                    (screenHeight * 0.9f).toInt(),
                    (screenHeight - extraHeight).coerceAtLeast(1),
                )
                // WRAP_CONTENT lets the container follow sheetLayout's measured height instead of
                // filling the window.
                sheet.layoutParams = sheet.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
                sheetLayout.requestLayout()
                // skipCollapsed with STATE_EXPANDED opens the sheet fully; dragging and hiding are
                // allowed only for dismissible configs.
                with(BottomSheetBehavior.from(sheet)) {
                    isDraggable = config.isDismissible
                    isHideable = config.isDismissible
                    skipCollapsed = true
                    state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
            window?.setDimAmount(0.3f)
            sheetLayout.post { confirmVisibility(this@HomeTaskCardsSheet, onVisible) }
        }
    }

    companion object {
        /**
         * Asks onVisible once. False closes the sheet as "cancelled"; true marks it confirmed and
         * runs the first tick at once, which then reposts itself.
         */
        private fun confirmVisibility(context: HomeTaskCardsSheet, onVisible: () -> Boolean) {
            if (!context.isShowing || context.isClosing) return
            context.visibleConfirmed = onVisible()
            if (!context.visibleConfirmed) {
                context.close("cancelled")
                return
            }
            context.handler.post(context.exposureTick)
        }

        private fun handleCardTap(
            context: HomeTaskCardsSheet,
            onCardVisible: (HomeTaskCard) -> Unit,
            card: HomeTaskCard,
            onCard: (HomeTaskCard) -> Unit,
        ) {
            // The flag is set only while the two callbacks run, so it blocks a tap arriving from
            // inside them; finally resets it even if one throws.
            if (context.actionTaken) return
            context.actionTaken = true
            try {
                onCardVisible(card)
                onCard(card)
            } finally {
                context.actionTaken = false
            }
        }

        /**
         * These handlers differ only in the reason they pass to close().
         */
        private fun closeLater(context: HomeTaskCardsSheet, it: View) {
            context.close("later")
        }

        private fun closeFromButton(context: HomeTaskCardsSheet, it: View) {
            context.close("close")
        }

        private fun closeOutside(context: HomeTaskCardsSheet, it: View) {
            context.close("outside")
        }
    }

}

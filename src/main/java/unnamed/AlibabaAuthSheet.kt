/*
 * Shows a bottom-sheet consent dialog listing permission rows and reports the user's choice
 * through the onContinue or onCancel callback. showConsentSheet first reads a per-account boolean
 * from private SharedPreferences, which markAuthCompleted writes. If that flag is set, it calls
 * onContinue without showing anything. Otherwise it builds the whole view tree in code: a banner
 * with avatars and a close button, a scrolling card of text rows, and a footer with two buttons. A
 * local terminated flag, shared by the dialog listeners and the continue button, lets at most one
 * callback run per sheet. The remaining helpers build rounded drawables, convert dp to pixels,
 * turn tagged string spans into links and set up the dialog window and sheet behavior.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.galnetra.android.app.R
import com.galnetra.android.image.RoundImageView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.math.roundToInt

/**
 * Stateless holder; every call builds fresh views, so nothing persists between sheets except the
 * SharedPreferences flag.
 */
object AlibabaAuthSheet {

    /**
     * Linked to text wrapped in contractLink tags by buildLinkedText.
     */
    const val AGREEMENT_URL =
        "https://cdn.contract.alibaba.com/terms/common_product_agreement/20260519231646538/20260519231646538.html?lng=en"
    /**
     * Linked to text wrapped in rulesLink tags by buildLinkedText.
     */
    const val RULES_URL =
        "https://rulechannel.alibaba.com/icbu?type=detail&ruleId=21001742&cId=1304#/rule/detail?cId=1304&ruleId=21001742"
    /**
     * Loaded into the right-hand avatar by createAvatarRow; BUYER_AVATAR_URL goes into the
     * left-hand one.
     */
    const val MERCHANT_AVATAR_URL =
        "https://gw.alicdn.com/imgextra/i4/O1CN01kTh2z91aXm0OYrTEP_!!6000000003340-2-tps-180-180.png"
    const val BUYER_AVATAR_URL =
        "https://gw.alicdn.com/imgextra/i4/O1CN01vEjkNQ1c1NDYwbMYX_!!6000000003540-2-tps-180-180.png"
    /**
     * Preferences file whose boolean keys are owner keys; a true value means consent was already
     * given for that account.
     */
    const val PREFS_NAME = "work_alibaba_auth_completion"

    /**
     * The caller must pass a Context that can host a dialog, because BottomSheetDialog is created
     * and shown from it.
     */
    fun showConsentSheet(
        context: Context,
        onContinue: () -> Unit,
        onCancel: () -> Unit,
    ) {
        val connectorAccountRepository = ConnectorAccountRepository(context)
        // The key captured here is compared again when continue is tapped, so a change of account
        // while the sheet is open leads to onCancel.
        val ownerKey = connectorAccountRepository.ownerKey()

        // With a null owner key the flag is never read, so the sheet is always shown.
        if (ownerKey != null &&
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(ownerKey, false)
        ) {
            onContinue()
            return
        }

        // Computed once and reused for the panel, the sheet container and the behavior's peek
        // height, so all three agree.
        val sheetHeight = computeSheetHeight(context)
        val dialog = BottomSheetDialog(context, R.style.SdkBottomSheetDialogTheme)
        // Set by finish or by the continue button; once true, later cancel, dismiss or click
        // events do nothing.
        var terminated = false

        // Runs the callback only once, whichever way the sheet is closed.
        fun finish(block: () -> Unit) {
            if (terminated) {
                return
            }
            terminated = true
            block()
        }

        // cancel() dispatches the cancel listener and then also dismisses, so both listeners fire;
        // the finish guard keeps onCancel to a single call.
        dialog.setOnCancelListener { finish(onCancel) }
        // Dismissal that doesn't come from cancel, such as the continue button's dismiss(), also
        // reaches this listener. The button sets terminated first, so here finish returns early in
        // that case.
        dialog.setOnDismissListener { finish(onCancel) }
        // Applied before show as well as on show, because the decor view may not exist yet at this
        // point and the system-bar part then does nothing.
        dialog.window?.setupTransparentWindow()
        // setOnShowListener keeps only one listener, so the one set further down replaces this one
        // and is the one that runs.
        dialog.setOnShowListener {
            dialog.window?.setupTransparentWindow()
            dialog.behavior.configureSheetBehavior(sheetHeight)
        }

        val sheetPanel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Clips the children to the outline of the rounded background, so the scroll content
            // cannot draw over the top corners.
            clipToOutline = true
            background = createTopRoundedDrawable(
                color = AppUtils.getColorSafe(R.color.sdk_work_surface_card),
                radius = 28.dpToPx(context).toFloat()
            )
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                sheetHeight
            )
        }
        // The banner is added first so it sits above the scroll area and stays fixed while the
        // permission rows scroll.
        sheetPanel.addView(createBannerView(context, dialog))

        val scrollView = ScrollView(context).apply {
            isFillViewport = false
            overScrollMode = View.OVER_SCROLL_NEVER
            // A height of 0 with weight 1 makes the scroll view take whatever height is left
            // between the banner and the divider and footer. Those keep their natural size inside
            // the fixed sheetHeight.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            ).apply {
                leftMargin = 20.dpToPx(context)
                topMargin = 22.dpToPx(context)
                rightMargin = 20.dpToPx(context)
            }
        }

        val contentPanel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(18.dpToPx(context), 18.dpToPx(context), 18.dpToPx(context), 16.dpToPx(context))
            background = createStrokedDrawable(
                fillColor = AppUtils.getColorSafe(R.color.sdk_work_surface_card),
                strokeColor = AppUtils.getColorSafe(R.color.sdk_work_outline_subtle),
                radius = 18.dpToPx(context).toFloat()
            )
        }

        addTextRow(
            context = context,
            panel = contentPanel,
            textRes = R.string.sdk_work_alibaba_auth_dialog_title,
            isIntro = true
        )
        addTextRow(
            context = context,
            panel = contentPanel,
            textRes = R.string.sdk_work_alibaba_auth_merchant_title,
            isTitle = true
        )
        // Rows are added in list order, so reordering the resource ids reorders the displayed
        // permissions.
        listOf(
            R.string.sdk_work_alibaba_auth_perm1,
            R.string.sdk_work_alibaba_auth_perm2,
            R.string.sdk_work_alibaba_auth_perm3,
            R.string.sdk_work_alibaba_auth_perm4,
            R.string.sdk_work_alibaba_auth_perm5,
            R.string.sdk_work_alibaba_auth_perm6,
            R.string.sdk_work_alibaba_auth_perm7,
        ).forEach { permissionRes ->
            addTextRow(context = context, panel = contentPanel, textRes = permissionRes)
        }
        addTextRow(
            context = context,
            panel = contentPanel,
            textRes = R.string.sdk_work_alibaba_auth_buyer_title,
            isTitle = true
        )
        listOf(
            R.string.sdk_work_alibaba_auth_buyer_perm1,
            R.string.sdk_work_alibaba_auth_buyer_perm2,
            R.string.sdk_work_alibaba_auth_buyer_perm3,
            R.string.sdk_work_alibaba_auth_buyer_perm4,
        ).forEach { permissionRes ->
            addTextRow(context = context, panel = contentPanel, textRes = permissionRes)
        }
        // The last row is built through buildLinkedText, so its string is expected to carry
        // contractLink and rulesLink markers that turn into clickable links.
        addTextRow(
            context = context,
            panel = contentPanel,
            textRes = R.string.sdk_work_alibaba_auth_buyer_perm5,
            isLinks = true
        )

        scrollView.addView(contentPanel)
        sheetPanel.addView(scrollView)

        // A 1-pixel line, not 1 dp, so it stays a hairline at any density.
        val divider = View(context).apply {
            setBackgroundColor(AppUtils.getColorSafe(R.color.sdk_work_surface_divider))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1
            ).apply {
                topMargin = 18.dpToPx(context)
            }
        }
        sheetPanel.addView(divider)

        val footerContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(
                20.dpToPx(context),
                16.dpToPx(context),
                20.dpToPx(context),
                22.dpToPx(context)
            )
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        footerContainer.addView(
            TextView(context).apply {
                text = context.getString(R.string.sdk_work_continue)
                textSize = 17f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                includeFontPadding = false
                setTextColor(AppUtils.getColorSafe(R.color.sdk_work_on_action_primary))
                background = createSolidDrawable(
                    color = AppUtils.getColorSafe(R.color.sdk_work_action_primary),
                    radius = 24.dpToPx(context).toFloat()
                )
                // Checking and setting terminated before dismiss() keeps the dismiss listener from
                // also running onCancel.
                setOnClickListener {
                    if (terminated) {
                        return@setOnClickListener
                    }
                    terminated = true
                    dialog.dismiss()
                    // Continue only if the signed-in account did not change while the sheet was open.
                    val currentOwnerKey = connectorAccountRepository.ownerKey()
                    // With a null initial key, this continues only if the repository still returns
                    // null.
                    if (currentOwnerKey == ownerKey) {
                        onContinue()
                    } else {
                        onCancel()
                    }
                }
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    48.dpToPx(context)
                )
            }
        )

        footerContainer.addView(
            TextView(context).apply {
                text = context.getString(R.string.sdk_work_cancel)
                textSize = 17f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                includeFontPadding = false
                setTextColor(AppUtils.getColorSafe(R.color.sdk_work_action_primary))
                background = createStrokedDrawable(
                    fillColor = AppUtils.getColorSafe(R.color.sdk_accio_surface_1),
                    strokeColor = AppUtils.getColorSafe(R.color.sdk_color_accio_black),
                    radius = 24.dpToPx(context).toFloat(),
                    strokeWidth = (context.resources.displayMetrics.density * 0.5f).roundToInt().coerceAtLeast(1)
                )
                setOnClickListener {
                    // Goes through the cancel listener, so onCancel runs once through finish, just
                    // as with a back press or an outside tap.
                    dialog.cancel()
                }
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    48.dpToPx(context)
                ).apply {
                    topMargin = 10.dpToPx(context)
                }
            }
        )
        sheetPanel.addView(footerContainer)
        dialog.setContentView(sheetPanel)

        // Configured before show so the first layout already uses the full height and expanded
        // state; it is applied again on show to the behavior of the actual sheet container.
        dialog.behavior.configureSheetBehavior(sheetHeight)
        dialog.window?.setupTransparentWindow()
        dialog.setOnShowListener {
            dialog.window?.setupTransparentWindow()
            // design_bottom_sheet is the Material library's container view for the sheet content.
            // Its background is cleared so the panel's rounded top corners show through, and its
            // height is forced to sheetHeight.
            dialog.findViewById<View>(R.id.design_bottom_sheet)?.apply {
                background = ColorDrawable(0)
                setBackgroundColor(0)
                minimumHeight = sheetHeight
                // Resets any offset left from the show animation so the sheet sits fully in place.
                translationY = 0f
                layoutParams = layoutParams.apply {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = sheetHeight
                }
            }?.also { bottomSheet ->
                BottomSheetBehavior.from(bottomSheet).configureSheetBehavior(sheetHeight)
            }
        }
        // Callbacks run later, from listeners or the button, not from this call.
        dialog.show()
    }

    /**
     * For callers that don't need to react to cancel; the empty lambda still goes through the
     * single-run guard.
     */
    fun showConsentSheet(
        context: Context,
        onContinue: () -> Unit,
    ) {
        showConsentSheet(context = context, onContinue = onContinue, onCancel = {})
    }

    /**
     * The close button is overlaid at the top end of the FrameLayout, on top of the centred
     * avatars and title. It cancels the dialog, so it reports onCancel like the cancel button.
     */
    fun createBannerView(context: Context, dialog: Dialog): View {
        val bannerContainer = FrameLayout(context).apply {
            setPadding(24.dpToPx(context), 22.dpToPx(context), 24.dpToPx(context), 0)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        bannerContainer.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Pushes the avatars and title below the 36 dp close button so the two don't
                    // overlap.
                    topMargin = 30.dpToPx(context)
                }

                addView(createAvatarRow(context))
                addView(
                    TextView(context).apply {
                        text = context.getString(R.string.sdk_work_alibaba_auth_banner)
                        textSize = 22f
                        typeface = Typeface.DEFAULT_BOLD
                        gravity = Gravity.CENTER
                        setTextColor(AppUtils.getColorSafe(R.color.sdk_work_action_primary))
                        setLineSpacing(3.dpToPx(context).toFloat(), 1f)
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = 18.dpToPx(context)
                        }
                    }
                )
            }
        )

        bannerContainer.addView(
            TextView(context).apply {
                text = context.getString(R.string.sdk_work_close)
                textSize = 24f
                gravity = Gravity.CENTER
                includeFontPadding = false
                setTextColor(AppUtils.getColorSafe(R.color.sdk_work_on_muted))
                background = createSolidDrawable(
                    color = AppUtils.getColorSafe(R.color.sdk_work_surface_subtle),
                    radius = 18.dpToPx(context).toFloat()
                )
                setOnClickListener { dialog.cancel() }
                layoutParams = FrameLayout.LayoutParams(
                    36.dpToPx(context),
                    36.dpToPx(context),
                    Gravity.TOP or Gravity.END
                )
            }
        )

        return bannerContainer
    }

    /**
     * Builds two 68 dp circular avatars joined by a fixed ellipsis label. Each image has a 34 dp
     * radius, half of 68, so it renders as a circle inside a matching stroked ring.
     */
    fun createAvatarRow(context: Context): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            addView(
                FrameLayout(context).apply {
                    background = createStrokedDrawable(
                        fillColor = AppUtils.getColorSafe(R.color.sdk_work_surface_card),
                        strokeColor = AppUtils.getColorSafe(R.color.sdk_work_outline_subtle),
                        radius = 34.dpToPx(context).toFloat()
                    )
                    layoutParams = LinearLayout.LayoutParams(
                        68.dpToPx(context),
                        68.dpToPx(context)
                    )
                    addView(
                        RoundImageView(context).apply {
                            setRadius(34.dpToPx(context).toFloat())
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            load(BUYER_AVATAR_URL)
                            layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                Gravity.CENTER
                            )
                        }
                    )
                }
            )
            addView(
                TextView(context).apply {
                    text = "..."
                    textSize = 28f
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    setTextColor(AppUtils.getColorSafe(R.color.sdk_work_on_subtle))
                    layoutParams = LinearLayout.LayoutParams(
                        54.dpToPx(context),
                        68.dpToPx(context)
                    )
                }
            )
            addView(
                FrameLayout(context).apply {
                    background = createStrokedDrawable(
                        fillColor = AppUtils.getColorSafe(R.color.sdk_work_surface_card),
                        strokeColor = AppUtils.getColorSafe(R.color.sdk_work_outline_subtle),
                        radius = 34.dpToPx(context).toFloat()
                    )
                    layoutParams = LinearLayout.LayoutParams(
                        68.dpToPx(context),
                        68.dpToPx(context)
                    )
                    addView(
                        RoundImageView(context).apply {
                            setRadius(34.dpToPx(context).toFloat())
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            load(MERCHANT_AVATAR_URL)
                            layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                Gravity.CENTER
                            )
                        }
                    )
                }
            )
        }
    }

    /**
     * Appends one styled TextView to the panel. If both isIntro and isTitle are true, the text
     * style is the same but the intro margin is used, because the when checks isIntro first.
     */
    fun addTextRow(
        context: Context,
        panel: LinearLayout,
        textRes: Int,
        isTitle: Boolean = false,
        isIntro: Boolean = false,
        isLinks: Boolean = false,
    ) {
        val textView = TextView(context).apply {
            text = if (isLinks) {
                buildLinkedText(context.getString(textRes))
            } else {
                context.getString(textRes)
            }
            // Intro and title rows share the bold 15 sp primary style; plain rows are 14 sp in the
            // muted color.
            textSize = if (isIntro || isTitle) 15f else 14f
            typeface = if (isIntro || isTitle) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            setTextColor(
                if (isIntro || isTitle) {
                    AppUtils.getColorSafe(R.color.sdk_work_action_primary)
                } else {
                    AppUtils.getColorSafe(R.color.sdk_work_on_muted)
                }
            )
            if (isLinks) {
                // LinkMovementMethod is needed for URLSpan clicks to open their links; without it
                // the links show but cannot be tapped.
                movementMethod = LinkMovementMethod.getInstance()
                // Removes the colored highlight that would otherwise flash over a tapped link.
                highlightColor = Color.TRANSPARENT
                setLinkTextColor(AppUtils.getColorSafe(R.color.sdk_work_success_bright))
            }
            setLineSpacing(5.dpToPx(context).toFloat(), 1f)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = when {
                    isIntro -> 18.dpToPx(context)
                    isTitle -> 12.dpToPx(context)
                    else -> 10.dpToPx(context)
                }
            }
        }
        panel.addView(textView)
    }

    /**
     * Handles contractLink tags before rulesLink tags. Each pass removes its own markers, so the
     * second pass searches text from which the first pass's tags are already gone.
     */
    fun buildLinkedText(rawText: String): SpannableStringBuilder {
        return SpannableStringBuilder(rawText).apply {
            applyLinkSpans("contractLink", AGREEMENT_URL)
            applyLinkSpans("rulesLink", RULES_URL)
        }
    }

    // Strips <tag>...</tag> markers and links the enclosed text to the given URL.
    fun SpannableStringBuilder.applyLinkSpans(tag: String, url: String) {
        // The tag names are used as given, with no escaping, so a tag name must match the markers
        // in the string exactly.
        val openingTag = "<$tag>"
        val closingTag = "</$tag>"
        var startIndex = indexOf(openingTag)

        while (startIndex >= 0) {
            val contentStart = startIndex + openingTag.length
            val contentEnd = indexOf(closingTag, contentStart)
            // An unclosed opening tag is removed and the rest of the text stays unlinked,
            // including any later opening tags.
            if (contentEnd < 0) {
                delete(startIndex, contentStart)
                return
            }

            // The closing tag is deleted before the opening tag so that contentEnd, which lies
            // after the opening tag, still points at the right place when it is used.
            delete(contentEnd, contentEnd + closingTag.length)
            delete(startIndex, contentStart)

            // After the opening tag is removed, the content shifts left by its length. For
            // example, with tag x and text "a<x>bc</x>d", startIndex is 1 and contentEnd is 6; the
            // text becomes "abcd", spanEnd is 6 − 3 = 3, and the span covers "bc" from 1 to 3.
            val spanEnd = contentEnd - openingTag.length
            // Empty content such as "<x></x>" gives spanEnd equal to startIndex, so the markers
            // are removed and no span is added.
            if (spanEnd > startIndex) {
                setSpan(URLSpan(url), startIndex, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // The search resumes after the linked text, so every tagged range is processed in one
            // left-to-right pass.
            startIndex = indexOf(openingTag, spanEnd)
        }
    }

    /**
     * Turns the sheet into a fixed panel: it opens fully expanded, the collapsed state is skipped,
     * the peek height equals the full height, and the user cannot drag it.
     */
    fun <V : View> BottomSheetBehavior<V>.configureSheetBehavior(sheetHeight: Int) {
        skipCollapsed = true
        isDraggable = false
        peekHeight = sheetHeight
        state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Makes the window background transparent and sets a 0.38 dim behind the sheet. It also lets
     * the content draw under the system bars and hides the navigation bar.
     */
    fun Window.setupTransparentWindow() {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setDimAmount(0.38f)
        setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        statusBarColor = Color.TRANSPARENT
        navigationBarColor = Color.TRANSPARENT
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations, so the sheet
        // can reach the bottom edge behind the navigation bar.
        setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isNavigationBarContrastEnforced = false
        }

        // peekDecorView returns null before the decor view exists, so this block only takes effect
        // on calls made after the dialog has built its window content, such as the one in the show
        // listener.
        peekDecorView()?.apply {
            // Below Android R, the deprecated systemUiVisibility flags are used; from R on, the
            // WindowInsetsController hides the navigation bar, and a swipe brings it back only
            // briefly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
            } else {
                setDecorFitsSystemWindows(false)
                windowInsetsController?.apply {
                    hide(WindowInsets.Type.navigationBars())
                    systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
        }
    }

    fun createTopRoundedDrawable(color: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            // GradientDrawable takes x/y radius pairs in the order top-left, top-right,
            // bottom-right, bottom-left, so only the two top corners are rounded.
            cornerRadii = floatArrayOf(
                radius,
                radius,
                radius,
                radius,
                0f,
                0f,
                0f,
                0f
            )
        }
    }

    fun createSolidDrawable(color: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
        }
    }

    fun createStrokedDrawable(
        fillColor: Int,
        strokeColor: Int,
        radius: Float,
        strokeWidth: Int = 1.dpToPx()
    ): GradientDrawable {
        // Starts from the solid rounded shape and adds the stroke, so both variants share the same
        // fill and radius handling.
        return createSolidDrawable(fillColor, radius).apply {
            setStroke(strokeWidth, strokeColor)
        }
    }

    fun Int.dpToPx(): Int {
        return this
    }

    fun Int.dpToPx(context: Context): Int {
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values. For
        // example, 28 dp at density 2.75 is 77.0 + 0.5, which gives 77, and 3 dp at density 1.5 is
        // 4.5 + 0.5, which gives 5.
        return (this * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Takes the smaller of 82% of the screen height and 720 dp. For example, a 2400 px screen at
     * density 3 gives min(1968, 2160) = 1968, and a 2560 px screen at density 2 gives min(2099,
     * 1440) = 1440.
     */
    fun computeSheetHeight(context: Context): Int {
        return minOf(
            (context.resources.displayMetrics.heightPixels * 0.82f).toInt(),
            720.dpToPx(context)
        )
    }

    /**
     * Writes the flag that showConsentSheet checks, so later calls with the same owner key skip
     * the sheet. apply() saves asynchronously, but the in-memory value is visible to a read right
     * after.
     */
    fun markAuthCompleted(context: Context, ownerKey: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(ownerKey, true)
            .apply()
    }
}

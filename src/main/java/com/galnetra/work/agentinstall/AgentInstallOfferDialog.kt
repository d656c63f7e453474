package com.galnetra.work.agentinstall

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.galnetra.android.app.R
import com.alibaba.intl.android.picture.ScrawlerManager
import com.alibaba.intl.android.picture.widget.LoadableImageView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.galnetra.work.agentinstall.AgentInstallCampaign

/**
 * Bottom sheet that presents an [AgentInstallCampaign] asking the user to install an agent.
 * Taking action is delegated to the caller-supplied [onInstall] and [onClose] callbacks.
 *
 * Behaviour:
 *
 *   - The primary action disables itself, dismisses the sheet and calls [onInstall].
 *   - Dismissing via backdrop / back / close button (NOT via primary action) calls
 *     [onClose].
 *   - The hero container takes the given hero aspect ratio as its
 *     {@code dimensionRatio} when one is supplied; [resolveHeroRatio] can compute
 *     it from the hero image before the sheet is opened.
 */
class AgentInstallOfferDialog(
    private val hostActivity: Activity,
    offer: AgentInstallCampaign,
    actionText: String,
    heroAspectRatio: String?,
    private val onInstall: () -> Unit,
    private val onClose: () -> Unit,
) : BottomSheetDialog(hostActivity, R.style.BottomSheetDialogTheme) {

    companion object {
        private const val TAG = "AccioWork-AgentInstall"

        /**
         * Fetches the offer's hero image through Scrawler to extract its
         * intrinsic aspect ratio. Passes the {@code H,W:H} dimensionRatio string
         * suitable for a [ConstraintLayout] child's {@code dimensionRatio} to
         * [onSettled], or {@code null} when there is no image URL or the image
         * can't be fetched / decoded.
         */
        fun resolveHeroRatio(offer: AgentInstallCampaign, onSettled: (String?) -> Unit) {
            val url = offer.imageUrl
            if (url.isBlank()) {
                onSettled(null)
                return
            }
            try {
                // requestUrl may throw. Any throwable reports null, so the caller still gets its
                // callback.
                ScrawlerManager.requestUrl(url).into(SettledFetchListener(onSettled))
            } catch (e: Throwable) {
                onSettled(null)
            }
        }
    }

    // INVARIANT: At most one of {onInstall, onClose} fires per dialog.
    private var handled: Boolean = false

    private val heroContainer: View
    private val heroImage: LoadableImageView
    private val actionButton: TextView
    private val closeButton: ImageButton
    private val baseActionBottomMargin: Int

    init {
        setContentView(R.layout.dialog_agent_install_offer)
        setCancelable(true)
        setCanceledOnTouchOutside(true)

        // Backdrop / back dismissal — fire onClose unless the dialog was already handled.
        setOnCancelListener {
            // Back press and outside touches arrive here through cancel(). The button handlers use
            // dismiss(), which does not trigger this listener, so the flag is what stops a second
            // callback.
            if (handled) return@setOnCancelListener
            handled = true
            onClose()
        }

        heroContainer = requireNotNull(findViewById<View>(R.id.hero_container))
        heroImage = requireNotNull(findViewById<LoadableImageView>(R.id.hero_image))
        actionButton = requireNotNull(findViewById<TextView>(R.id.action_button))
        closeButton = requireNotNull(findViewById<ImageButton>(R.id.close_button))
        // The layout's original margin is captured once, so each call to applyBottomInset adds the
        // inset to this base instead of stacking. Example: base 16 plus inset 48 gives 64, and a
        // second call still gives 64.
        baseActionBottomMargin = (actionButton.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0

        requireNotNull(findViewById<TextView>(R.id.title)).text = offer.title
        requireNotNull(findViewById<TextView>(R.id.message)).text = offer.message
        actionButton.text = actionText

        applyHeroAspectRatio(heroAspectRatio)
        // With a blank URL nothing is loaded, and the hero keeps whatever ratio was applied.
        if (!offer.imageUrl.isBlank()) {
            heroImage.load(offer.imageUrl)
        }
        applyBottomInset()

        // The flag is set before dismiss(), so a repeated tap or a later cancel cannot also fire
        // onClose. Disabling the button blocks further taps while the sheet animates out.
        actionButton.setOnClickListener {
            if (handled) return@setOnClickListener
            handled = true
            actionButton.isEnabled = false
            dismiss()
            onInstall()
        }

        closeButton.setOnClickListener {
            if (handled) return@setOnClickListener
            handled = true
            dismiss()
            onClose()
        }

        setOnShowListener {
            applyBottomInset()
            applySheetBehavior()
        }
    }

    private fun applyBottomInset() {
        val params = actionButton.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        // With no root insets yet, the margin stays as it is. The show listener calls this again
        // once the sheet is visible.
        val bottomInset = ViewCompat.getRootWindowInsets(hostActivity.window.decorView)
            ?.getInsets(WindowInsetsCompat.Type.navigationBars())
            ?.bottom
            ?: return
        val targetBottomMargin = baseActionBottomMargin + bottomInset
        // Layout params are reassigned only when the value changes, which avoids a redundant
        // layout pass.
        if (params.bottomMargin != targetBottomMargin) {
            params.bottomMargin = targetBottomMargin
            actionButton.layoutParams = params
        }
    }

    /**
     * Swap the hero container's {@code dimensionRatio} to match the image's
     * actual aspect ratio. Leaves the layout's own ratio unchanged when
     * [ratio] is null / blank.
     */
    private fun applyHeroAspectRatio(ratio: String?) {
        if (ratio.isNullOrBlank()) return
        val lp = heroContainer.layoutParams as? ConstraintLayout.LayoutParams ?: return
        lp.dimensionRatio = ratio
        heroContainer.layoutParams = lp
    }

    /**
     * Makes the sheet transparent, wraps its height to the content and opens
     * it fully expanded, while keeping it hideable and draggable.
     */
    private fun applySheetBehavior() {
        // Without the Material sheet container, the default sheet styling is kept.
        val sheet = findViewById<ViewGroup>(R.id.design_bottom_sheet) ?: return
        sheet.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        val lp = sheet.layoutParams
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        sheet.layoutParams = lp

        val behavior = BottomSheetBehavior.from(sheet)
        // skipCollapsed — there's no peek state, the sheet is either gone or fully shown.
        behavior.skipCollapsed = true
        behavior.isFitToContents = true
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Drag-down still dismisses the sheet.
        behavior.isHideable = true
        behavior.isDraggable = true
    }
}

package com.galnetra.work.home.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AccioDPLToast
import unnamed.FontManager
import unnamed.SessionHolder

/**
 * Connection guide bottom sheet for Accio Work.
 *
 * Shows the current account email and the Accio Work download link, with
 * buttons to open or copy the link.
 *
 * Uses a Material [BottomSheetDialog]. The sheet height is fixed at
 * [SHEET_HEIGHT_DP] dp.
 */
internal object WorkConnectionGuideBottomSheet {

    /**
     * Used both for the content view height and for the sheet container and peek height.
     */
    private const val SHEET_HEIGHT_DP = 650

    // Account info
    @Volatile
    private var cachedAccountId: String? = null

    @Volatile
    private var cachedEmail: String? = null

    // Download link
    private const val WORK_URL = "https://www.galnetra.com/work"
    private const val AI_WORK_URL = "https://www.accio-ai.com/work"

    /**
     * Computed on first use and kept for the life of the process, so later runtime changes to the
     * flag are not seen.
     */
    private val cnAppFlag: Lazy<Boolean> = lazy { computeIsCnApp() }

    /**
     * Show the connection guide dialog.
     *
     * Fetches (or reuses cached) account email, then displays the native Material
     * `BottomSheetDialog` directly.
     *
     * @param fragment Host fragment used to grab the context.
     */
    fun show(fragment: Fragment) {
        // The cached email is reused only while an account id is also cached, so clearCache() or a
        // session without an id makes the next call wait for a fresh read.
        val cachedEmail = if (cachedAccountId != null) this@WorkConnectionGuideBottomSheet.cachedEmail else null
        if (cachedEmail != null) {
            showGuideDialog(fragment, cachedEmail)
            // Refresh the cached account info in the background.
            fragment.lifecycleScope.launch {
                withContext(Dispatchers.IO) { fetchEmail() }
            }
            return
        }
        fragment.lifecycleScope.launch {
            val accountEmail = withContext(Dispatchers.IO) { fetchEmail() }
            // The session is read on IO, so the fragment may have been detached in the meantime;
            // the dialog is then skipped.
            if (fragment.isDetached) return@launch
            showGuideDialog(fragment, accountEmail)
        }
    }

    /** Read the current session and cache its account id and email. */
    private fun fetchEmail(): String {
        val session = SessionHolder.session.current()
        // These writes happen on an IO thread and are read on the main thread, which is why both
        // fields are volatile.
        cachedAccountId = session.aliIdOrNull
        cachedEmail = session.displayName
        return session.displayName
    }

    /**
     * Build and show the native BottomSheetDialog version of the guide.
     */
    private fun showGuideDialog(
        fragment: Fragment,
        accountEmail: String,
    ) {
        val context = fragment.requireContext()
        val dialog = BottomSheetDialog(context, R.style.BottomSheetDialogTheme)

        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_work_connection_guide_tutorial, null)
        // Inflating with a null root gives the view no layout params, so the same fixed height
        // used for the sheet container is set here.
        contentView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(context, SHEET_HEIGHT_DP),
        )

        // Wire close button
        contentView.findViewById<ImageButton>(R.id.work_connection_guide_close)
            .setOnClickListener { dismissOnClose(dialog, it) }

        // Apply medium typeface to title
        val titleTv = contentView.findViewById<TextView>(R.id.work_connection_guide_title)
        titleTv.typeface = FontManager.mediumTypeface

        // Populate the account step with the bold account email
        val step3Tv = contentView.findViewById<TextView>(R.id.work_connection_guide_step_account)
        step3Tv.text = buildAccountStepText(context, accountEmail)

        // Download link
        val downloadUrl = getDownloadUrl()
        val downloadLinkTv = contentView.findViewById<TextView>(R.id.work_connection_guide_download_link)
        downloadLinkTv.paintFlags = downloadLinkTv.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        downloadLinkTv.text = downloadUrl
        downloadLinkTv.setOnClickListener { openLink(fragment, downloadUrl, it) }

        // Copy button
        contentView.findViewById<ImageButton>(R.id.work_connection_guide_copy_link)
            .setOnClickListener { copyDownloadLink(context, downloadUrl, it) }

        // Done button
        contentView.findViewById<TextView>(R.id.work_connection_guide_done_btn)
            .setOnClickListener { dismissOnDone(dialog, it) }

        dialog.setContentView(contentView)
        // Transparent window background.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        // Force the bottom sheet to the fixed height
        configureBottomSheet(dialog)
    }

    /** Dismiss the dialog from the close (X) button. */
    private fun dismissOnClose(dialog: BottomSheetDialog, @Suppress("UNUSED_PARAMETER") view: View) {
        dialog.dismiss()
    }

    /** Open the Accio Work download page. */
    private fun openLink(fragment: Fragment, downloadUrl: String, @Suppress("UNUSED_PARAMETER") view: View) {
        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
    }

    /** Copy the download link and show a toast. */
    private fun copyDownloadLink(context: Context, downloadUrl: String, @Suppress("UNUSED_PARAMETER") view: View) {
        copyToClipboard(context, downloadUrl)
    }

    /** Dismiss the dialog from the Done button. */
    private fun dismissOnDone(dialog: BottomSheetDialog, @Suppress("UNUSED_PARAMETER") view: View) {
        dialog.dismiss()
    }

    /**
     * Bold the account email inside the account step text for visual emphasis.
     */
    private fun buildAccountStepText(context: Context, accountEmail: String): SpannableString {
        val fullText = context.getString(R.string.work_onboarding_account_step_v2, accountEmail)
        val spannable = SpannableString(fullText)
        val emailStart = fullText.indexOf(accountEmail, startIndex = 0)
        // An empty email would match at index 0 and give a zero-length span, so only a non-empty
        // email that is found is bolded; only its first occurrence is bolded.
        if (emailStart >= 0 && accountEmail.isNotEmpty()) {
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                emailStart,
                emailStart + accountEmail.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        return spannable
    }

    /**
     * Configure the bottom sheet container to the fixed [SHEET_HEIGHT_DP] height.
     */
    private fun configureBottomSheet(dialog: BottomSheetDialog) {
        val context = dialog.context
        val heightPx = dpToPx(context, SHEET_HEIGHT_DP)

        val sheetContainer = dialog.findViewById<View>(
            R.id.design_bottom_sheet,
        ) ?: return

        // Clear the default sheet background.
        sheetContainer.setBackgroundColor(
            ContextCompat.getColor(sheetContainer.context, android.R.color.transparent),
        )

        val params = sheetContainer.layoutParams
        params.height = heightPx
        sheetContainer.layoutParams = params

        val behavior = BottomSheetBehavior.from(sheetContainer)
        // With the peek height equal to the full height, collapsed and expanded look the same, and
        // skipCollapsed lets a downward drag go straight to hidden.
        behavior.peekHeight = heightPx
        behavior.skipCollapsed = true
        behavior.isFitToContents = true
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /** Convert dp to pixels using the display metrics. */
    private fun dpToPx(context: Context, dp: Int): Int {
        val density = context.resources.displayMetrics.density
        // Adding 0.5 rounds to the nearest pixel: 650 dp at density 2.75 gives 1787.5 + 0.5, which
        // is 1788 px.
        return (dp * density + 0.5f).toInt()
    }

    /**
     * Download URL used by the link: [AI_WORK_URL] for the CN app,
     * [WORK_URL] otherwise.
     */
    fun getDownloadUrl(): String =
        if (isCnApp()) AI_WORK_URL else WORK_URL

    /** Copy [downloadUrl] to the clipboard and surface a toast. */
    private fun copyToClipboard(context: Context, downloadUrl: String) {
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(
            ClipData.newPlainText("Accio Work download link", downloadUrl),
        )
        AccioDPLToast.showSuccess(
            context,
            context.getString(R.string.work_copied_to_clipboard),
        )
    }

    private fun isCnApp(): Boolean = cnAppFlag.value

    /**
     * Compute the CN-app flag from `SourcingBase.getRuntimeContext().isAccioCnApp`.
     */
    private fun computeIsCnApp(): Boolean =
        SourcingBase.getInstance().runtimeContext.isAccioCnApp

    /**
     * Forces the next show() to read the session before displaying anything.
     */
    fun clearCache() {
        cachedAccountId = null
        cachedEmail = null
    }
}

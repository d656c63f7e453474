/*
 * Shows a checkbox next to agreement text in which each protocol name is a tappable link opened
 * through the app router, and uses that checkbox to gate actions. setProtocols builds the protocol
 * list (an optional carrier entry, then terms of use and privacy policy). When the list changes,
 * it unchecks the box, closes any open dialog and redraws the text. runAfterAccepted runs the
 * action at once if the box is checked; otherwise it opens a confirmation dialog whose accept
 * button checks the box and runs the action. agreementDialog marks the one dialog still allowed to
 * accept, and dismiss, detach and protocol changes clear it.
 */
package android.alibaba.member.view

import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.android.checkbox.AccioDplCheckBox
import com.alibaba.android.sourcingbase.SourcingBase
import android.nirvana.core.bus.route.RouteConfig
import unnamed.AgreementIdResolver
import unnamed.AgreementLinks

class OneKeyAgreementView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val checkbox: AccioDplCheckBox
    private val textView: TextView
    /**
     * Replaced as a whole by setProtocols and never changed in place, so the accept callback can
     * detect a change by identity.
     */
    private var protocols = emptyList<ProtocolModel>()
    /**
     * Null when no dialog is open or the open one has been invalidated; the accept button only
     * acts while it points to its own dialog.
     */
    private var agreementDialog: AlertDialog? = null

    init {
        this.orientation = HORIZONTAL
        inflate(context, R.layout.layout_onekey_agreement, this)
        checkbox = findViewById(R.id.onekey_agreement_checkbox)
        textView = findViewById(R.id.onekey_agreement_text)
        // Both views must be bound first because this touches them. The starting empty list never
        // equals the built one, so the default terms and privacy text is always rendered here.
        setProtocols(null, null)
    }
    private fun addClickableSpan(spannableStringBuilder: SpannableStringBuilder, start: Int, end: Int, link: String) {
        spannableStringBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                // Uses the application context, so opening a link does not depend on the hosting
                // activity.
                RouteConfig.getInstance().getRouter().jumpPage(SourcingBase.getInstance().applicationContext, link)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
                ds.color = ContextCompat.getColor(context, R.color.accio_on_secondary)
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Joins the names with the separator and makes each name its own span. For [A, B] this gives
     * A, separator, B, with spans over A and over B only. An empty list gives empty text.
     */
    private fun buildProtocolText(protocols: List<ProtocolModel>): SpannableStringBuilder {
        val spannableStringBuilder = SpannableStringBuilder()
        val separator = context.getString(R.string.onekey_agreement_separator)
        for ((index, protocol) in protocols.withIndex()) {
            if (index > 0) {
                spannableStringBuilder.append(separator)
            }
            // Taken after the separator is appended, so the separator is never clickable.
            val start = spannableStringBuilder.length
            val title = protocol.name
            spannableStringBuilder.append(title)
            val end = spannableStringBuilder.length
            addClickableSpan(spannableStringBuilder, start, end, protocol.url)
        }
        return spannableStringBuilder
    }

    /**
     * Adds the carrier entry only when both name and URL are non-blank, so the result has two or
     * three entries and always ends with terms then privacy.
     */
    private fun buildProtocols(carrierName: String?, carrierUrl: String?): List<ProtocolModel> {
        val protocols = mutableListOf<ProtocolModel>()
        if (!carrierName.isNullOrBlank() && !carrierUrl.isNullOrBlank()) {
            protocols.add(ProtocolModel(carrierName, carrierUrl))
        }
        protocols.add(ProtocolModel(context.getString(R.string.terms_of_use_cn), AgreementLinks.getTermsOfUseUrl()))
        protocols.add(ProtocolModel(context.getString(R.string.privacy_policy_cn), AgreementLinks.getPrivacyPolicyUrl()))
        return protocols
    }

    private fun dismissAgreementDialog() {
        // Clears the field before dismissing, so the dismiss listener and any pending accept treat
        // this dialog as stale.
        val dialog = agreementDialog
        agreementDialog = null
        dialog?.dismiss()
    }

    private fun renderText() {
        val spannableStringBuilder = SpannableStringBuilder(context.getString(R.string.onekey_privacy_before))
            .append(buildProtocolText(protocols))
            .append(context.getString(R.string.onekey_privacy_end))
        textView.text = spannableStringBuilder
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun showAgreementDialog(activity: Activity, onAccepted: () -> Unit) {
        // A snapshot, so an accept after setProtocols has replaced the list does nothing.
        val currentProtocols = protocols
        // Puts the spanned protocol text into the message template and keeps its link spans.
        val alertMessage = TextUtils.expandTemplate(
            context.getText(R.string.onekey_agreement_alert_message),
            buildProtocolText(currentProtocols)
        )
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.login_agreement_alert_title_cn)
            .setMessage(alertMessage)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.login_agreement_accept_continue_cn) { dialogInterface, _ ->
                if (agreementDialog === dialogInterface &&
                    protocols === currentProtocols &&
                    !activity.isFinishing &&
                    !activity.isDestroyed
                ) {
                    agreementDialog = null
                    checkbox.isChecked = true
                    onAccepted()
                }
            }
            .create()
        agreementDialog = dialog
        dialog.setOnDismissListener {
            // The identity check stops an older dialog's dismissal from clearing a newer dialog's
            // reference.
            if (agreementDialog === dialog) {
                agreementDialog = null
            }
        }
        dialog.setOnShowListener {
            // The message view only exists after the dialog is shown, so links inside it are
            // enabled here.
            dialog.findViewById<TextView?>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
        }
        dialog.show()
    }

    fun agreementIds(): List<String> = AgreementIdResolver.agreementIds(true, isChecked())

    fun isChecked(): Boolean = checkbox.isChecked

    override fun onDetachedFromWindow() {
        // Closes the dialog so its accept button cannot fire after the view is gone.
        dismissAgreementDialog()
        super.onDetachedFromWindow()
    }

    fun runAfterAccepted(activity: Activity?, action: () -> Unit) {
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            return
        }
        if (isChecked()) {
            action()
            return
        }
        // A second request while the dialog is showing is dropped, and only the first action can
        // run.
        if (agreementDialog?.isShowing == true) {
            return
        }
        showAgreementDialog(activity, action)
    }

    fun setProtocols(carrierName: String?, carrierUrl: String?) {
        val next = buildProtocols(carrierName, carrierUrl)
        // Compares by data-class equality, so the same carrier values keep the checked state and
        // any open dialog.
        if (next == protocols) {
            return
        }
        protocols = next
        checkbox.isChecked = false
        dismissAgreementDialog()
        renderText()
    }

    data class ProtocolModel(val name: String, val url: String)
}

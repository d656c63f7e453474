/*
 * Shows a bottom-sheet consent sheet in which the user ticks agreement rows from a
 * LoginAgreementEntity, then reports the outcome to a caller-supplied listener. The static show
 * entry point filters out unusable hosts and empty entities, then hands the entity and listener to
 * a fresh fragment whose onViewCreated inflates one row per checkbox agreement. Every checkbox
 * change writes into the shared AgreementItem objects, and syncRowStates then redraws all rows,
 * the agree-all box, the continue button and the warning from that model. Both continue and any
 * dismissal go through deliverResult, whose one-shot flag lets only the first result reach the
 * listener.
 */
package android.alibaba.member.login.agreement

import android.app.Activity
import android.content.DialogInterface
import android.nirvana.core.bus.route.RouteConfig
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import unnamed.AgreementItem
import unnamed.DplLogger
import unnamed.LoginAgreementTracker

/**
 * 登录条款弹窗：底部弹出，逐行勾选条款；行文案由 [LoginAgreementManager.resolveContentText] 解析。
 */
class LoginAgreementDialogFragment : BottomSheetDialogFragment() {
    /** 弹窗结果回调；agreed=false 时 agreedIds 为空 */
    fun interface OnAgreedListener {
        /**
         * Receives the ids of checked items with a non-blank agreementId, in entity order, only
         * when agreed is true.
         */
        fun onAgreed(agreed: Boolean, agreedIds: List<String>)
    }

    companion object {
        private const val FRAGMENT_TAG = "LoginAgreementDialogFragment"
        private const val TAG = "loginAgreement-log"

        /**
         * 在 [activity] 有效且为 [FragmentActivity] 时展示弹窗；activity 无效或非 FragmentActivity 时回调 agreed=false；
         * 无勾选条款时回调 agreed=true。
         */
        @JvmStatic
        fun show(
            activity: Activity?,
            entity: LoginAgreementEntity?,
            onAgreed: OnAgreedListener,
        ) {
            // The check order decides the result: an invalid activity gives false even with no
            // items, and an empty entity gives true even for a host that is not a
            // FragmentActivity.
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                DplLogger.logError(TAG, "dialog skip: activity invalid, agreed=false")
                onAgreed.onAgreed(false, emptyList())
                return
            }
            if (entity == null || entity.checkboxAgreements.isEmpty()) {
                DplLogger.logError(TAG, "dialog skip: no checkbox items, agreed=true")
                onAgreed.onAgreed(true, emptyList())
                return
            }
            if (activity !is FragmentActivity) {
                DplLogger.logError(TAG, "dialog skip: host not FragmentActivity, agreed=false")
                onAgreed.onAgreed(false, emptyList())
                return
            }
            // Entity and listener are plain fields set before show commits the transaction, so
            // onViewCreated can read them; a fragment built without this path sees a null entity.
            val fragment = LoginAgreementDialogFragment()
            fragment.loginEntity = entity
            fragment.onAgreed = onAgreed
            fragment.show(activity.supportFragmentManager, FRAGMENT_TAG)
        }
    }

    private lateinit var agreeAllCheckbox: LoginAgreementCheckBox
    private lateinit var rowsContainer: LinearLayout
    private lateinit var warningView: View
    private lateinit var continueView: TextView

    private var loginEntity: LoginAgreementEntity? = null
    private var onAgreed: OnAgreedListener? = null
    private var shownAtMs: Long = 0
    /**
     * One-shot guard so the continue result and the later onDismiss call do not both reach the
     * listener.
     */
    private var resultDelivered: Boolean = false
    /**
     * Raised while syncRowStates sets checkboxes from the model, so the listeners do not write the
     * same state back and start syncing again.
     */
    private var suppressCheckboxListener: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied in onCreate, before the dialog is built, so the bottom-sheet theme takes effect.
        setStyle(STYLE_NORMAL, R.style.LoginAgreementBottomSheetDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_login_agreement_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val entity = loginEntity
        // Dismissing here still runs onDismiss, so the caller receives agreed=false.
        if (entity == null || entity.checkboxAgreements.isEmpty()) {
            dismissAllowingStateLoss()
            return
        }
        val dlg = dialog as? BottomSheetDialog
        // Opens fully expanded, and skipCollapsed makes a downward swipe dismiss the sheet instead
        // of stopping at a collapsed height.
        dlg?.behavior?.apply {
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }

        agreeAllCheckbox = view.findViewById(R.id.login_agreement_dialog_agree_all_checkbox)
        rowsContainer = view.findViewById(R.id.login_agreement_dialog_rows)
        warningView = view.findViewById(R.id.login_agreement_dialog_warning)
        continueView = view.findViewById(R.id.login_agreement_dialog_continue)

        view.findViewById<View>(R.id.login_agreement_dialog_close).setOnClickListener {
            dismiss()
        }

        agreeAllCheckbox.setOnCheckedChangeListener(object : LoginAgreementCheckBox.OnCheckedChangeListener {
            override fun onCheckedChanged(checkBox: LoginAgreementCheckBox, isChecked: Boolean) {
                if (suppressCheckboxListener) return
                // Agree-all sets every item, optional ones included, to the same state, then one
                // sync redraws the rows.
                entity.checkboxAgreements.forEach { it.isChecked = isChecked }
                syncRowStates(entity)
            }

            override fun onPartialCheckedChanged(checkBox: LoginAgreementCheckBox, isPartialChecked: Boolean) {}
        })

        view.findViewById<View>(R.id.login_agreement_dialog_agree_all_row).setOnClickListener {
            // Toggling here fires the agree-all listener above, because the suppress flag is down.
            agreeAllCheckbox.isChecked = !agreeAllCheckbox.isChecked
        }

        continueView.setOnClickListener {
            // Still checks the model, even though syncRowStates disables this view when a required
            // item is unchecked.
            if (!allRequiredChecked(entity)) return@setOnClickListener
            // Delivering before dismiss sets the flag first, so the false result from onDismiss is
            // ignored.
            deliverResult(true)
            dismiss()
        }

        buildRows(entity)
        syncRowStates(entity)

        shownAtMs = System.currentTimeMillis()
        DplLogger.logVerbose(TAG, "dialog show, rows=${entity.checkboxAgreements.size}")
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Covers every other way the sheet closes, such as the close button; after a continue this
        // call does nothing.
        deliverResult(false)
    }

    private fun deliverResult(agreed: Boolean) {
        if (resultDelivered) return
        resultDelivered = true
        val entity = loginEntity
        // Example: A(checked, id "a"), B(checked, id null), C(unchecked, id "c") gives ["a"] and
        // ids "a"; the empty-string fallback cannot apply after the blank filter.
        val agreedIds = entity
            ?.checkboxAgreements
            ?.filter { it.isChecked && !it.agreementId.isNullOrBlank() }
            ?.map { it.agreementId ?: "" }
            ?: emptyList()
        val ids = agreedIds.joinToString(",")
        // The tracker gets the checked ids even on a false result, but the listener then gets an
        // empty list.
        LoginAgreementTracker.sendDialogResult(agreed, System.currentTimeMillis() - shownAtMs, ids)
        DplLogger.logVerbose(TAG, "dialog result: agreed=$agreed, ids=$ids")
        onAgreed?.onAgreed(agreed, if (agreed) agreedIds else emptyList())
    }

    private fun buildRows(entity: LoginAgreementEntity) {
        val inflater = LayoutInflater.from(requireContext())
        // Rows are added in entity order, so child index i matches item i; syncRowStates relies on
        // this.
        entity.checkboxAgreements.forEachIndexed { index, item ->
            val row = inflater.inflate(R.layout.layout_login_agreement_dialog_row, rowsContainer, false)
            val cb = row.findViewById<LoginAgreementCheckBox>(R.id.login_agreement_row_checkbox)
            val textView = row.findViewById<TextView>(R.id.login_agreement_row_text)
            // The initial state is set before the listener is attached, so it does not write back
            // or trigger a sync.
            cb.isChecked = item.isChecked
            cb.setOnCheckedChangeListener(object : LoginAgreementCheckBox.OnCheckedChangeListener {
                override fun onCheckedChanged(checkBox: LoginAgreementCheckBox, isChecked: Boolean) {
                    if (suppressCheckboxListener) return
                    item.isChecked = isChecked
                    syncRowStates(entity)
                }

                override fun onPartialCheckedChanged(checkBox: LoginAgreementCheckBox, isPartialChecked: Boolean) {}
            })
            val url = LoginAgreementManager.getAgreementUrl(item.contentKey)
            val chevron = row.findViewById<ImageView>(R.id.login_agreement_row_chevron)
            // Without a detail URL, the chevron is hidden and the row does not open anything, but
            // its checkbox still works.
            if (url == null) {
                chevron.visibility = View.GONE
                row.isClickable = false
            } else {
                row.setOnClickListener { openDetail(url) }
            }
            textView.text = buildRowText(item)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            // Only the gap between rows gets a 20dp top margin; the first row sits flush.
            lp.topMargin = if (index == 0) 0 else dp(20)
            rowsContainer.addView(row, lp)
        }
    }

    private fun openDetail(url: String) {
        DplLogger.logVerbose(TAG, "dialog open detail: $url")
        RouteConfig.getInstance().getRouter().jumpPage(SourcingBase.getInstance().applicationContext, url)
    }

    private fun syncRowStates(entity: LoginAgreementEntity) {
        entity.checkboxAgreements.forEachIndexed { index, item ->
            val row = rowsContainer.getChildAt(index) ?: return@forEachIndexed
            val checkBox = row.findViewById<LoginAgreementCheckBox>(R.id.login_agreement_row_checkbox)
            val textView = row.findViewById<TextView>(R.id.login_agreement_row_text)
            suppressCheckboxListener = true
            try {
                checkBox.isChecked = item.isChecked
            } finally {
                suppressCheckboxListener = false
            }
            // Only a required item that is still unchecked shows a warning border.
            val warn = item.isRequired && !item.isChecked
            checkBox.setUncheckedBorderWarning(warn)
            // The text is rebuilt because the tag colour depends on the checked state.
            textView.text = buildRowText(item)
        }
        // Example with three items: all checked gives agree-all checked; one checked gives
        // unchecked plus partial; none checked gives plain unchecked.
        val allOn = entity.checkboxAgreements.all { it.isChecked }
        val anyOn = entity.checkboxAgreements.any { it.isChecked }
        suppressCheckboxListener = true
        try {
            if (allOn) {
                if (agreeAllCheckbox.isPartialChecked) {
                    agreeAllCheckbox.setPartialChecked(false, false)
                }
                if (!agreeAllCheckbox.isChecked) {
                    agreeAllCheckbox.setChecked(true, false)
                }
            } else {
                if (agreeAllCheckbox.isChecked) {
                    agreeAllCheckbox.setChecked(false, false)
                }
                agreeAllCheckbox.setPartialChecked(anyOn, false)
            }
        } finally {
            suppressCheckboxListener = false
        }
        // Continue is enabled and the warning hidden only when no required item is unchecked;
        // optional items do not matter.
        val enable = allRequiredChecked(entity)
        continueView.isEnabled = enable
        warningView.visibility = if (enable) View.GONE else View.VISIBLE
    }

    private fun allRequiredChecked(entity: LoginAgreementEntity): Boolean {
        return entity.checkboxAgreements.none { it.isRequired && !it.isChecked }
    }

    private fun dp(value: Int): Int {
        // Rounds half up: at density 2.625, dp(20) = (52.5 + 0.5).toInt() = 53 px.
        return (value * requireContext().resources.displayMetrics.density + 0.5).toInt()
    }

    private fun buildRowText(item: AgreementItem): CharSequence {
        // Falls back from the resolved text to the raw contentKey, then to an empty string.
        val body = LoginAgreementManager.resolveContentText(requireContext(), item.contentKey) ?: item.contentKey ?: ""
        // The tag label comes from isMandatory, while the colour and warning use isRequired.
        val tag = if (item.isMandatory) {
            requireContext().getString(R.string.login_agreement_required_tag)
        } else {
            requireContext().getString(R.string.login_agreement_optional_tag)
        }
        val prefix = "[$tag] "
        val sb = SpannableStringBuilder("$prefix$body")
        val color = tagColorFor(item)
        // 仅为 "[标签]" 着色，不含其后的空格
        sb.setSpan(ForegroundColorSpan(color), 0, tag.length + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sb
    }

    private fun tagColorFor(item: AgreementItem): Int {
        // First match wins: required and unchecked gives the warning colour, required and checked
        // gives the brand colour, and any other item gives the secondary colour.
        return when {
            item.isRequired && !item.isChecked -> ContextCompat.getColor(
                requireContext(),
                R.color.accio_functional_warning
            )

            item.isRequired -> ContextCompat.getColor(requireContext(), R.color.accio_accent_brand_color)
            else -> ContextCompat.getColor(requireContext(), R.color.accio_credits_on_secondary_strong)
        }
    }
}

/*
 * Shows a feedback sheet pinned to the bottom of the screen, where the user picks option tags,
 * types a description, or both, and then reports the choice through tracking and a feedback
 * service. Options are rendered first from cached configuration during construction. They are
 * replaced later by a remote fetch launched in show(), and both passes go through renderOptions,
 * which rebuilds the tags. Selections are stored as indices into options, so they are reconciled
 * whenever the option list changes. The submitted flag, set once in submitFeedback, freezes option
 * rendering and disables submit, and exposure is tracked at most once per dialog.
 */
package com.galnetra.work.aichat.feedback

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.work.sdk.aichat.feedback.MessageFeedbackService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AccioDPLToast
import unnamed.FeedbackOptionParser
import unnamed.FontManager
import unnamed.UtTrackManager
import unnamed.WorkOnboardingRepository
import kotlinx.coroutines.Dispatchers

class MessageFeedbackDialog(
    context: Activity,
    private val scope: CoroutineScope,
    trackingContext: Map<String, String>,
) : Dialog(context) {
    private val toastActivity = context
    /**
     * toMap copies the caller's map, so later changes to that map do not alter the tracking
     * payloads.
     */
    private val trackingContext = trackingContext.toMap()
    private val feedbackService = MessageFeedbackService()
    private val repository = WorkOnboardingRepository()
    /**
     * The same scope value keys both the cached read in init and the remote fetch in show().
     */
    private val configScope = repository.buildScope()
    private val tags = FeedbackTagLayout(context)
    /**
     * Indices into options, kept in click order; this order decides the order of feedbackOptions
     * sent on submit.
     */
    private val selected = linkedSetOf<Int>()
    private val description = EditText(context)
    private val submit = label(14f)
    private var options: List<String> = emptyList()
    /**
     * The remote fetch job from show(); dismiss cancels it.
     */
    private var request: Job? = null
    private var submitted = false
    private var exposureTracked = false

    init {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(24), dp(22), dp(24))
            background = GradientDrawable().apply {
                setColor(color(R.color.accio_surface_1))
                // Each corner takes an x,y radius pair, so only the top two corners are rounded,
                // matching a sheet pinned to the bottom.
                cornerRadii = floatArrayOf(
                    dp(16).toFloat(), dp(16).toFloat(),
                    dp(16).toFloat(), dp(16).toFloat(),
                    0f, 0f, 0f, 0f
                )
            }
        }
        root.addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    label(18f).apply {
                        setText(R.string.work_message_feedback_title)
                        typeface = FontManager.getMediumTypeface()
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(
                    ImageButton(context).apply {
                        setImageResource(R.drawable.ic_work_sheet_close)
                        background = null
                        contentDescription = context.getString(R.string.work_agent_install_close)
                        setOnClickListener { dismiss() }
                    },
                    LinearLayout.LayoutParams(dp(32), dp(32))
                )
            }
        )
        add(
            root,
            label(14f).apply {
                setText(R.string.work_message_feedback_subtitle)
                setTextColor(color(R.color.accio_on_secondary))
            },
            8
        )
        add(root, tags, 8)
        description.apply {
            textSize = 14f
            setTextColor(color(R.color.accio_on_primary))
            setHintTextColor(color(R.color.accio_on_secondary))
            setHint(R.string.work_message_feedback_description)
            gravity = Gravity.TOP or Gravity.START
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            filters = arrayOf(InputFilter.LengthFilter(500))
            setPadding(dp(12), dp(12), dp(12), dp(12))
            background = tagBackground(false)
            addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    // Typing alone can enable submit, because updateSubmit accepts a non-blank
                    // description even with no tag selected.
                    override fun afterTextChanged(value: Editable?) = updateSubmit()
                }
            )
        }
        root.addView(description, LinearLayout.LayoutParams(-1, dp(80)).apply { topMargin = dp(16) })
        submit.apply {
            setText(R.string.work_submit)
            gravity = Gravity.CENTER
            typeface = FontManager.getMediumTypeface()
            setTextColor(color(R.color.accio_inverse_on))
            setBackgroundResource(R.drawable.accio_dpl_selector_btn_major)
            isEnabled = false
            setOnClickListener { submitFeedback() }
        }
        root.addView(submit, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(24) })
        // The ScrollView lets the content scroll when ADJUST_RESIZE shrinks the window for the
        // keyboard.
        setContentView(ScrollView(context).apply { isFillViewport = false; addView(root) })
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        // Renders cached options right away, so tags appear before the remote fetch in show()
        // completes.
        renderOptions(FeedbackOptionParser.parseFeedbackOptions(repository.getCachedJson(configScope)))
    }

    override fun show() {
        super.show()
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        trackExposureOnce()
        request = scope.launch {
            val remote = withContext(Dispatchers.IO) {
                // A failed fetch becomes null, which leaves the cached options in place.
                runCatching { repository.fetchRemoteJson(configScope) }.getOrNull()
            }
            // isShowing skips rendering if the dialog closed while the fetch ran; renderOptions
            // also ignores the result after submit or when the list is unchanged.
            if (remote != null && isShowing) renderOptions(FeedbackOptionParser.parseFeedbackOptions(remote))
        }
    }

    override fun dismiss() {
        // Cancelling here stops the pending fetch for every caller of dismiss, including the close
        // button and submit.
        request?.cancel(); request = null
        super.dismiss()
    }

    private fun submitFeedback() {
        // Blocks double taps: submitted is set before the dialog closes, so a second click returns
        // here.
        if (!isShowing || !submit.isEnabled || submitted) return
        // Indices with no matching option are dropped, and the result keeps selection order.
        val feedbackOptions = selected.mapNotNull { options.getOrNull(it) }
        val content = description.text.toString().trim()
        val tracking = trackingContext
        val service = feedbackService
        submitted = true
        updateSubmit()
        // Records exposure before the submit event, but only if it was not already tracked and the
        // dialog is still showing.
        trackExposureOnce()
        UtTrackManager.trackCustom(
            ":::accio_feedback.submit",
            trackingContext + mapOf(
                "feedbackOptions" to optionText(feedbackOptions),
                "hasText" to content.isNotEmpty().toString()
            )
        )
        dismiss()
        AccioDPLToast.showText(
            toastActivity,
            toastActivity.getString(R.string.work_message_feedback_thanks)
        )
        // The request runs on the caller's scope after the dialog is gone, and its failure is not
        // shown to the user, who has already seen the thanks toast.
        scope.launch { service.create(tracking, feedbackOptions, content).exceptionOrNull() }
    }

    private fun renderOptions(values: List<String>) {
        // Equal lists keep the existing views and selections; after submit the options stay
        // frozen.
        if (submitted || options == values) return
        // Keep only selections whose option text is unchanged at the same position.
        selected.retainAll(
            selected.filterTo(mutableSetOf()) {
                // Example: with old options [A,B,C], selection {0,2} and new options [A,X], index
                // 0 stays, index 2 has no new option, and the selection becomes {0}.
                options.getOrNull(it) == values.getOrNull(it) && it < values.size
            }
        )
        options = values
        // Every tag view is recreated, and each new tag takes its selected state from the
        // reconciled set.
        tags.removeAllViews()
        values.forEachIndexed { index, text ->
            tags.addView(
                label(14f).apply {
                    this.text = text
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(dp(14), 0, dp(14), 0)
                    isSelected = index in selected
                    background = tagBackground(isSelected)
                    setOnClickListener {
                        isSelected = !isSelected
                        // Each view captures its own index, which stays valid until the next
                        // rebuild replaces the view.
                        if (isSelected) selected += index else selected -= index
                        background = tagBackground(isSelected)
                        updateSubmit()
                    }
                },
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32))
            )
        }
        // Reconciling may have dropped selections, so the submit state is recomputed.
        updateSubmit()
    }

    private fun trackExposureOnce() {
        // Requires the dialog to be showing; the payload lists the options current at that moment,
        // so when called from show() it reflects the cached options.
        if (!isShowing || exposureTracked) return
        exposureTracked = true
        UtTrackManager.trackExposure(
            ":::accio_feedback.dialog_exp",
            trackingContext + ("feedbackOptions" to optionText(options))
        )
    }

    private fun label(sizeSp: Float) = TextView(context).apply {
        textSize = sizeSp
        setTextColor(color(R.color.accio_on_primary))
    }

    private fun add(parent: LinearLayout, child: View, topDp: Int) {
        parent.addView(
            child,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(topDp) }
        )
    }

    private fun updateSubmit() {
        // Whitespace-only text does not count, because the description is trimmed before the
        // emptiness check.
        submit.isEnabled =
            !submitted && (selected.isNotEmpty() || description.text.toString().trim().isNotEmpty())
    }

    /**
     * Selected tags get a stroke in the primary text colour, and unselected tags use the light
     * grey outline.
     */
    private fun tagBackground(selected: Boolean) =
        GradientDrawable().apply {
            setColor(color(R.color.accio_surface_1))
            cornerRadius = dp(6).toFloat()
            setStroke(
                dp(1),
                color(if (selected) R.color.accio_on_primary else R.color.accio_outline_light_grey)
            )
        }

    // Option texts are joined with '|', so a literal '|' inside an option becomes the full-width bar.
    private fun optionText(options: List<String>): String =
        options.joinToString("|") { it.replace('|', '｜') }

    private fun color(id: Int) = ContextCompat.getColor(context, id)

    /**
     * Rounds to the nearest pixel: 6dp at density 2.75 gives 16.5, and adding 0.5 then truncating
     * yields 17.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density + .5f).toInt()
}

/*
 * Renders an interactive ask_user card inside a collapsible layout and sends the user's answer
 * through the tool action gateway. onBind sets the header and any finished result, and bindForm or
 * bindChat then fills the card in form mode or chat mode. Form state lives in currentIndex,
 * answers, otherTexts and expandedOtherInputs. resetStateFor keeps that state while the holder is
 * rebound to the same requestId and clears it for a new one. Clicks lead through goNext or
 * submitResponse into submitAnswers: on success the request is removed from RequestStore, and on
 * failure the buttons are enabled again. startCountdown drives a shrinking bar on the main thread
 * and removes the request when time runs out.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.items.text.MarkdownTextView
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView
import com.galnetra.work.sdk.aichat.store.RequestStore
import com.galnetra.work.session.AccioWorkServices

/**
 * 统一的 ask_user 交互组件。
 * - form: 多问题表单
 * - chat: 单问题 + 选项按钮
 * - fields / palette: 以表单方式提交，模式名随答案一并提交
 */
class AskUserViewHolder(
    pageTrackInfo: PageTrackInfo,
    private val collapsibleLayout: CollapsibleLayout
) : BindableViewHolder<AskUserItem>(collapsibleLayout, pageTrackInfo) {

    /**
     * Bound to the main looper, so the countdown runnables can change views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so cancelCountdown can remove the pending tick. It is null when no countdown is
     * running.
     */
    private var countdownRunnable: Runnable? = null

    // 共用 UI 引用——两种模式都会用到
    internal val contentView: View = LayoutInflater.from(itemView.context)
        .inflate(R.layout.layout_item_ask_user, null, false)
    private val countdownBar: View = contentView.findViewById(R.id.v_countdown_bar)!!
    private val titleView: TextView = contentView.findViewById(R.id.tv_card_title)!!
    private val progressView: TextView = contentView.findViewById(R.id.tv_progress)!!
    private val skipButton: TextView = contentView.findViewById(R.id.btn_skip)!!
    private val headerChip: TextView = contentView.findViewById(R.id.tv_header_chip)!!
    private val questionView: MarkdownTextView = contentView.findViewById(R.id.tv_question)!!
    private val optionsContainer: LinearLayout = contentView.findViewById(R.id.ll_options)!!
    private val replyInput: EditText = contentView.findViewById(R.id.et_reply)!!
    private val footer: LinearLayout = contentView.findViewById(R.id.ll_footer)!!
    private val prevButton: TextView = contentView.findViewById(R.id.btn_prev)!!
    private val submitButton: TextView = contentView.findViewById(R.id.btn_submit)!!

    // 共用 collapse 显示
    private val detailTextView: MarkdownTextView = MarkdownTextView(itemView.context).apply {
        // These text attributes apply only to the collapsed result text, not to the interactive
        // card.
        setTextColor(AppUtils.getColorSafe(R.color.work_on_secondary))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        // Adds 4dp of extra line spacing, converted to pixels by screen density; at density 3 that
        // is 12px.
        setLineSpacing(4f * resources.displayMetrics.density, 1f)
    }
    private val detailScrollView = MaxHeightNestedScrollView(itemView.context).apply {
        // Wraps the result text in a scroll view limited to a maximum height, so a long result
        // does not stretch the row without bound.
        setCotDetailInsets(Dimens.cotDetailTopInset(), Dimens.cotDetailBottomInset())
        addView(detailTextView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    /**
     * Collapse content root. onBind empties and refills it on every bind.
     */
    private val collapseContainer = LinearLayout(itemView.context).apply { orientation = LinearLayout.VERTICAL }

    // Form 模式状态
    private var currentIndex = 0
    /**
     * Value per question index is either a MutableSet<String> of picked option labels,
     * SKIPPED_MARKER, or OTHER_PREFIX followed by typed text.
     */
    private val answers = mutableMapOf<Int, Any>()
    /**
     * Trimmed free text per question index, without the prefix. It refills the "other" input when
     * the question is shown again.
     */
    private val otherTexts = mutableMapOf<Int, String>()
    /**
     * Question indexes whose "other" chip has been tapped. An index stays here until resetStateFor
     * runs for a different request.
     */
    private val expandedOtherInputs = mutableSetOf<Int>()

    /**
     * True from the start of a submit. It is cleared only when sending fails or when state resets
     * for a new request, so after a successful send the buttons stay disabled.
     */
    private var submitting = false
    /** The request the form state above belongs to. */
    private var stateRequestId: String? = null
    /**
     * The shared collapse container is attached once here. onBind later swaps only its children.
     */
    init {
        collapsibleLayout.setCollapseContentView(collapseContainer)
        collapsibleLayout.setIconRes(ToolIconHelper.toolNameToDrawable("ask_user"))
        replyInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit of the chat reply box re-checks whether the send button may be enabled.
            override fun afterTextChanged(s: Editable?) { refreshSubmitButton() }
        })
        submitButton.setOnClickListener { onSubmitClicked(it) }
        prevButton.setOnClickListener { onPrevClicked(it) }
        // The skip button at the top dismisses the whole request rather than skipping one
        // question.
        skipButton.setOnClickListener { onCancelClicked(it) }
    }

    /**
     * Handles only the collapsible header and the finished result. The interactive card is filled
     * by bindForm or bindChat.
     */
    override fun onBind(model: AskUserItem) {
        this.model = model
        // A non-empty result marks the request as answered. It selects the status label and
        // whether the row can expand.
        val hasResult = model.result.isNotEmpty()
        collapsibleLayout.setTitle(ToolLabelFormatter.toolStatusLabel(itemView.context, "ask_user", hasResult))
        collapseContainer.removeAllViews()
        // Stops any countdown left running from an earlier bind of this recycled holder.
        cancelCountdown()
        collapsibleLayout.setExpandable(hasResult)
        if (hasResult) {
            detailTextView.setMarkdownText(model.resultSpanned)
            (detailScrollView.parent as? ViewGroup)?.removeView(detailScrollView)
            collapseContainer.addView(detailScrollView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    /** Starts the form state afresh when the holder is bound to another request. */
    private fun resetStateFor(model: AskUserItem) {
        // Rebinding the same request keeps the answers already chosen and the current page. The
        // first bind always resets because stateRequestId starts as null.
        if (stateRequestId == model.requestId) return
        stateRequestId = model.requestId
        currentIndex = 0
        answers.clear()
        otherTexts.clear()
        expandedOtherInputs.clear()
        submitting = false
    }

    /** form 模式：多问题表单。 */
    fun bindForm(model: AskUserItem) {
        // Must run before showQuestion, so that currentIndex is valid for this model's questions.
        resetStateFor(model)
        titleView.text = itemView.context.getString(R.string.work_ask_user_form_title)
        // The "n/total" counter is shown only when there is more than one question.
        progressView.visibility = if (model.questions.size > 1) View.VISIBLE else View.GONE
        skipButton.visibility = View.VISIBLE
        replyInput.visibility = View.GONE
        optionsContainer.visibility = View.VISIBLE
        questionView.visibility = View.VISIBLE
        submitButton.visibility = View.VISIBLE
        showQuestion(model)
    }

    /**
     * Constructs a single option row inside the questions list. Extracted from showQuestion
     * so the outer function stays focused on layout setup, not widget construction.
     */
    private fun buildOptionView(
        ctx: android.content.Context,
        opt: AskUserOption,
        q: AskUserQuestion,
        optIdx: Int,
        selected: MutableSet<String>
    ): LinearLayout {
        // Selection is matched by label, so two options with the same label are highlighted
        // together.
        val isSelected = selected.contains(opt.label)
        // recommended is compared with the option's position. For example, recommended = 1 tags
        // the second option.
        val isRec = q.recommended == optIdx
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val hp = AppUtils.dpToPx(12).toInt()
            val vp = AppUtils.dpToPx(8).toInt()
            setPadding(hp, vp, hp, vp)
            setBackgroundResource(if (isSelected) R.drawable.bg_ask_user_option_selected else R.drawable.bg_ask_user_option)
        }
        val titleRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        titleRow.addView(TextView(ctx).apply {
            text = opt.label
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setTextColor(AppUtils.getColorSafe(if (isSelected) R.color.work_action_primary else R.color.work_on_body))
            typeface = Typeface.create(typeface, Typeface.BOLD)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (isRec) {
            titleRow.addView(TextView(ctx).apply {
                text = ctx.getString(R.string.work_recommended)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                setTextColor(AppUtils.getColorSafe(R.color.work_warning_dark))
            })
        }
        row.addView(titleRow)
        if (opt.description.isNotEmpty()) {
            row.addView(TextView(ctx).apply {
                text = opt.description
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                setTextColor(AppUtils.getColorSafe(R.color.work_on_muted))
                setPadding(0, AppUtils.dpToPx(4).toInt(), 0, 0)
            })
        }
        // The same selected set that is stored in answers is handed to the click handler, so
        // toggling it updates the stored answer.
        row.setOnClickListener { onOptionClicked(q, selected, opt) }
        return row
    }

    /** Builds a single chat-mode quick-reply TextView. */
    private fun buildFieldOption(ctx: android.content.Context, label: String): TextView {
        return TextView(ctx).apply {
            text = label
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setTextColor(AppUtils.getColorSafe(R.color.work_on_body))
            setPadding(AppUtils.dpToPx(12).toInt(), AppUtils.dpToPx(8).toInt(), AppUtils.dpToPx(12).toInt(), AppUtils.dpToPx(8).toInt())
            setBackgroundResource(R.drawable.bg_ask_user_option)
            // Chat quick replies skip any selection state and submit their label at once.
            setOnClickListener { onTextOptionClicked(label) }
        }
    }

    /**
     * An empty string, an empty set and SKIPPED_MARKER all count as unanswered. A "[OTHER] text"
     * string counts as answered.
     */
    private fun isAnswered(idx: Int): Boolean {
        return when (val ans = answers[idx]) {
            is String -> ans.isNotEmpty() && ans != SKIPPED_MARKER
            is Set<*> -> ans.isNotEmpty()
            else -> false
        }
    }

    /**
     * True if any question that cannot be skipped has no answer. It blocks the final submit even
     * when the last question itself is answered.
     */
    private fun hasUnanswered(model: AskUserItem): Boolean {
        return model.questions.withIndex().any { (idx, q) ->
            !q.allowSkip && !isAnswered(idx)
        }
    }

    /**
     * Rebuilds the whole page for currentIndex. It is called again after every click, so all
     * option views are recreated each time.
     */
    private fun showQuestion(model: AskUserItem) {
        val questions = model.questions
        if (questions.isEmpty()) return
        // Assumes currentIndex is within range. bindForm, goNext and onPrevClicked only move it
        // within 0 until questions.size.
        val q = questions[currentIndex]

        progressView.text = "${currentIndex + 1}/${questions.size}"
        prevButton.text = itemView.context.getString(R.string.work_previous_question)
        // The previous button is hidden on the first question and whenever there is only one
        // question.
        prevButton.visibility = if (questions.size > 1 && currentIndex > 0) View.VISIBLE else View.GONE
        prevButton.isEnabled = currentIndex > 0
        prevButton.alpha = if (currentIndex > 0) 1f else 0.45f

        // chip：header + multiSelect 合并显示
        headerChip.visibility = if (q.header.isNotEmpty() || q.multiSelect) View.VISIBLE else View.GONE
        // With header "Budget" and multiSelect, the chip reads "Budget · " followed by the
        // multi-select label. With neither set, the chip is hidden.
        val chipText = when {
            q.header.isNotEmpty() && q.multiSelect -> "${q.header} · ${itemView.context.getString(R.string.work_multi_select)}"
            q.multiSelect -> itemView.context.getString(R.string.work_multi_select)
            else -> q.header
        }
        headerChip.text = chipText

        questionView.setMarkdownText(q.question)

        // 选项渲染
        optionsContainer.removeAllViews()
        val ctx = itemView.context
        // This call also writes a normalized set back into answers, except when the question holds
        // typed "other" text.
        val selected = getSelectedOptions(currentIndex)
        q.options.forEachIndexed { optIdx, opt ->
            val row = buildOptionView(ctx, opt, q, optIdx, selected)
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Adds 8dp of spacing between option rows but none above the first row.
            if (optIdx > 0) lp.topMargin = AppUtils.dpToPx(8).toInt()
            optionsContainer.addView(row, lp)
        }

        // "其他"自定义输入
        addOtherInput(ctx, currentIndex)
        refreshSubmitButton()
    }

    /**
     * Returns the live set that is stored in answers, so callers can mutate it in place. A set
     * answer is copied into a fresh mutable set and stored back.
     */
    private fun getSelectedOptions(idx: Int): MutableSet<String> =
        when (val ans = answers[idx]) {
            is Set<*> -> {
                ans.filterIsInstance<String>().toMutableSet().also { answers[idx] = it }
            }
            else -> {
                val set = mutableSetOf<String>()
                // A single string answer that is a plain label becomes a one-item set. Skipped and
                // "other" strings give an empty set.
                if (ans is String && ans != SKIPPED_MARKER && !ans.startsWith(OTHER_PREFIX)) set.add(ans)
                // A typed "other" answer stays in place instead of being replaced by an empty selection
                if (!(ans is String && ans.startsWith(OTHER_PREFIX))) answers[idx] = set
                set
            }
        }

    /**
     * Any option click clears typed "other" text for this question, because the set replaces the
     * prefixed string in answers.
     */
    private fun onOptionClicked(q: AskUserQuestion, selected: MutableSet<String>, opt: AskUserOption) {
        if (q.multiSelect) {
            // Multi-select toggles the label. For example, with {A} selected, tapping B gives {A,
            // B} and tapping A again gives {B}.
            if (selected.contains(opt.label)) selected.remove(opt.label)
            else selected.add(opt.label)
            selected.remove(SKIPPED_MARKER)
            answers[currentIndex] = selected
            otherTexts.remove(currentIndex)
        } else {
            // Single-select keeps exactly one label in the set.
            selected.clear()
            selected.add(opt.label)
            answers[currentIndex] = selected
            otherTexts.remove(currentIndex)
            // Single-select advances to the next question after a short delay.
            val model = this.model ?: return
            // Auto-advance is scheduled only when a later question exists. On the last question
            // the user must press submit.
            if (currentIndex < model.questions.size - 1) {
                val targetIdx = currentIndex
                itemView.postDelayed({
                    // The move is skipped if the page changed during the 180 ms delay, for example
                    // after a tap on previous, so the index is never advanced twice.
                    if (currentIndex == targetIdx) {
                        currentIndex++
                        showQuestion(model)
                    }
                }, 180L)
            }
        }
        // Redraws at once so the highlight appears before any delayed advance.
        model?.let { showQuestion(it) }
    }

    private fun onTextOptionClicked(text: String) {
        val model = this.model ?: return
        submitResponse(model, cancelled = false, skipped = false, replyOverride = text)
    }

    private fun onSubmitClicked(btn: View) {
        val model = this.model ?: return
        // A disabled button or a submit in progress ignores the click. This guards against double
        // taps while a send is running.
        if (!submitButton.isEnabled || submitting) return
        if (model.mode == "chat") {
            // When quick replies exist the submit button is hidden by bindChat. Here the first
            // quick reply is used, and with none it is null, so submitResponse reads the typed
            // text.
            val quickReply = if (model.quickReplies.isNotEmpty()) model.quickReplies.first() else null
            // With quick replies the first one is sent, otherwise the typed answer.
            submitResponse(model, cancelled = false, skipped = false, replyOverride = quickReply)
        } else {
            // In form mode, submit means advance. goNext handles validation, skipping and the
            // final send.
            goNext(model)
        }
    }

    private fun onPrevClicked(btn: View) {
        val model = this.model ?: return
        if (model.mode == "chat") {
            // In chat mode this button acts as "skip".
            submitResponse(model, cancelled = false, skipped = true, replyOverride = null)
        } else {
            // Moves back one question. At index 0 nothing happens.
            if (currentIndex > 0) { currentIndex--; showQuestion(model) }
        }
    }

    private fun onCancelClicked(btn: View) {
        val model = this.model ?: return
        // Ignored while a submit is running, so a dismiss does not race with an answer being sent.
        if (submitting) return
        AccioWorkServices.toolActionGateway.dismissRequest(model.requestId)
    }

    /** 跳过当前题。 */
    private fun markSkipped(idx: Int) {
        // The marker overwrites any earlier selection. It is later serialized as the answer for
        // this question.
        answers[idx] = SKIPPED_MARKER
        otherTexts.remove(idx)
    }

    /** 下一题 / 末题提交 / 必填校验。 */
    private fun goNext(model: AskUserItem) {
        val questionCount = model.questions.size
        // With no questions there is nothing to validate or send.
        if (questionCount == 0) return
        val currentQuestion = model.questions[currentIndex]
        val hasAnswer = isAnswered(currentIndex)
        val isLastQuestion = currentIndex >= questionCount - 1
        // A required question without an answer shows a toast and stays on the same page.
        if (!hasAnswer && !currentQuestion.allowSkip) {
            AccioDPLToast.showText(itemView.context, itemView.context.getString(R.string.work_question_required_toast))
            return
        }
        // An unanswered optional question is stored as skipped before moving on, so it serializes
        // as SKIPPED_MARKER.
        if (!hasAnswer && currentQuestion.allowSkip) {
            markSkipped(currentIndex)
        }
        if (isLastQuestion) {
            submitIfLast(model)
        } else {
            currentIndex++
            showQuestion(model)
        }
    }

    /** 末题提交。 */
    private fun submitIfLast(model: AskUserItem) {
        // Second guard against double submission, next to the check in onSubmitClicked.
        if (submitting) return
        submitAnswers(model.requestId, cancelled = false)
    }

    /** 提交答案；失败时恢复交互状态。 */
    private fun submitAnswers(
        requestId: String,
        cancelled: Boolean = false,
        replyOverride: String? = null
    ) {
        // An empty request id cannot be sent. The toast is shown and submitting stays false.
        if (requestId.isEmpty()) {
            AccioDPLToast.showText(itemView.context, itemView.context.getString(R.string.work_missing_request_id_toast))
            return
        }
        // Reads the holder's current model, not the request id passed in. The two are expected to
        // belong to the same request.
        val model = this.model ?: return
        // Set before the send, so refreshSubmitButton disables the button during the call.
        submitting = true
        refreshSubmitButton()
        val success = if (model.mode == "chat") {
            // Chat mode sends a single text payload, whether it came from typed input,
            // a quick reply, or a cancel/skip shortcut.
            val reply = when {
                // submitResponse always passes a non-null override: "" for cancel, SKIPPED_MARKER
                // for skip, otherwise the reply. The typed-input branch is reached only when this
                // method is called without an override.
                replyOverride != null -> replyOverride
                cancelled -> ""
                else -> replyInput.text.toString().trim()
            }
            AccioWorkServices.toolActionGateway.submitText(requestId, reply, cancelled)
        } else {
            // Rebuild the answers from in-memory state so skipped/typed-other/single/multi
            // answers all serialize consistently.
            val answersArray = mutableMapOf<String, Any>()
            model.questions.forEachIndexed { idx, q ->
                val ans = answers[idx]
                val answer: Any = when {
                    // Example: a single-select set {B} gives "B", and a multi-select set {A, C}
                    // gives the list [A, C]. An empty set falls to the else branch and becomes
                    // SKIPPED_MARKER.
                    ans is Set<*> && ans.isNotEmpty() -> {
                        val list = ans.filterIsInstance<String>()
                        if (q.multiSelect) list
                        else list.firstOrNull() ?: SKIPPED_MARKER
                    }
                    // Typed "other" answers are sent with the OTHER_PREFIX kept, for example
                    // "[OTHER] blue".
                    ans is String && ans.isNotEmpty() && ans != SKIPPED_MARKER -> ans
                    else -> SKIPPED_MARKER
                }
                // Answers are keyed by the question text, so two questions with the same text
                // leave only the later answer.
                answersArray[q.question] = answer
            }
            // "fields" and "palette" are passed through by name. Every other mode, including
            // unknown ones, is sent as "form".
            val mode = if (model.mode == "fields" || model.mode == "palette") {
                model.mode
            } else {
                "form"
            }
            AccioWorkServices.toolActionGateway.submitAnswers(requestId, answersArray, cancelled, mode)
        }
        // The result is synchronous. On success the request is removed from RequestStore and
        // submitting stays true.
        if (success) {
            RequestStore.removeRequest(requestId)
        } else {
            // 发送失败：恢复交互状态并提示用户重试
            submitting = false
            refreshSubmitButton()
            AccioDPLToast.showText(itemView.context, itemView.context.getString(R.string.work_send_failed_retry))
        }
    }

    /** 启动倒计时进度条。 */
    fun startCountdown(model: AskUserItem) {
        // No countdown is started when seconds are missing or not positive, or when requestedAt is
        // not positive.
        val sec = model.countdownSeconds ?: return
        if (sec <= 0) return
        if (model.requestedAt <= 0) return
        // Values below 10_000_000_000 are read as seconds and multiplied by 1000. For example,
        // 1_000 becomes 1_000_000 ms, while larger values are used as milliseconds.
        val requestedAt = if (model.requestedAt < 10_000_000_000L) model.requestedAt * 1000 else model.requestedAt
        val totalMs = sec * 1000L
        val elapsedMs = System.currentTimeMillis() - requestedAt
        // Example: 60 s total with 15 s elapsed gives 45_000 ms remaining and a bar scale of 0.75.
        // If the clock is behind requestedAt, the remaining time is capped at the full total.
        val remainingMs = (totalMs - elapsedMs).coerceIn(0L, totalMs)
        if (remainingMs <= 0) {
            // 倒计时已结束
            countdownBar.visibility = View.GONE
            // Time already used up: the request is removed from RequestStore straight away,
            // without being submitted.
            RequestStore.removeRequest(model.requestId)
            return
        }
        // Pivot at the left edge, so the bar shrinks toward the left as scaleX falls.
        countdownBar.pivotX = 0f
        countdownBar.scaleX = remainingMs.toFloat() / totalMs
        countdownBar.visibility = View.VISIBLE
        val r = object : Runnable {
            override fun run() {
                val now = System.currentTimeMillis()
                // Recomputed from wall-clock time on each tick, so a late tick still shows the
                // right fraction.
                val left = (totalMs - (now - requestedAt)).coerceIn(0L, totalMs)
                val ratio = left.toFloat() / totalMs
                countdownBar.scaleX = ratio
                if (left <= 0) {
                    countdownBar.visibility = View.GONE
                    RequestStore.removeRequest(model.requestId)
                    return
                }
                // Re-posts itself every 30 ms until time runs out. cancelCountdown stops it
                // through countdownRunnable.
                handler.postDelayed(this, 30L)
            }
        }
        countdownRunnable = r
        handler.postDelayed(r, 30L)
    }

    internal fun cancelCountdown() {
        countdownRunnable?.let { handler.removeCallbacks(it) }
        countdownRunnable = null
        countdownBar.visibility = View.GONE
        // Scale is reset to full, so the next countdown does not start from a stale partial width.
        countdownBar.scaleX = 1f
    }

    /**
     * chat 模式单选 / 跳过 / 取消 / 自由输入 提交。
     * cancelled 和 skipped 时不校验 reply，否则要求非空。
     */
    private fun submitResponse(
        model: AskUserItem,
        cancelled: Boolean = false,
        skipped: Boolean = false,
        replyOverride: String? = null
    ) {
        if (submitting) return
        // Cancel takes priority over skip, and skip over the override. For example, skipped
        // together with a quick reply still sends SKIPPED_MARKER.
        val reply: String = when {
            cancelled -> ""
            skipped -> SKIPPED_MARKER
            replyOverride != null -> replyOverride
            else -> replyInput.text.toString().trim()
        }
        // Only a plain reply must be non-empty after trimming. Cancel and skip go through with ""
        // and SKIPPED_MARKER.
        if (!cancelled && !skipped && reply.isEmpty()) return
        submitAnswers(model.requestId, cancelled, reply)
    }

    /** 输入或答案变化时刷新提交按钮的 enabled 状态与文案。 */
    private fun refreshSubmitButton() {
        val model = this.model ?: return
        // While submitting, the button is always disabled at 0.45 alpha, whatever the mode.
        if (submitting) { submitButton.isEnabled = false; submitButton.alpha = 0.45f; return }
        if (model.mode == "chat") {
            // Chat mode can submit when quick replies exist or when the trimmed typed text is not
            // blank.
            val canSubmit = model.quickReplies.isNotEmpty() || replyInput.text.toString().trim().isNotEmpty()
            submitButton.isEnabled = canSubmit
            submitButton.alpha = if (canSubmit) 1f else 0.45f
        } else {
            val questions = model.questions
            if (questions.isEmpty()) { submitButton.isEnabled = false; submitButton.alpha = 0.45f; return }
            val currentQuestion = questions[currentIndex]
            val hasAnswer = isAnswered(currentIndex)
            val isLastQuestion = currentIndex >= questions.size - 1
            // Example: on the last of three questions with the current one answered, but with
            // question 1 required and unanswered, the button stays disabled.
            val blocked = (!hasAnswer && !currentQuestion.allowSkip) || (isLastQuestion && hasUnanswered(model))
            val canSubmit = !blocked
            submitButton.isEnabled = canSubmit
            submitButton.alpha = if (canSubmit) 1f else 0.45f
            // 按钮文案：下一题 / 跳过本题 / 提交
            submitButton.text = if (!isLastQuestion && !hasAnswer && currentQuestion.allowSkip) {
                itemView.context.getString(R.string.work_skip_question)
            } else if (!isLastQuestion) {
                itemView.context.getString(R.string.work_next_question)
            } else if (!hasAnswer && currentQuestion.allowSkip) {
                itemView.context.getString(R.string.work_skip_and_submit)
            } else {
                itemView.context.getString(R.string.work_submit)
            }
        }
    }

    override fun onRecycle() {
        cancelCountdown()
        // Collapses the row without animation, so a reused holder starts collapsed.
        collapsibleLayout.setExpanded(false, false)
    }

    /**
     * Renders the "Other" affordance: a tappable chip that swaps itself for a free-text
     * input on click. Input is kept both in [otherTexts] and, prefixed, in [answers].
     */
    private fun addOtherInput(ctx: android.content.Context, idx: Int) {
        // A question that already holds "[OTHER] ..." text opens straight to the input, even when
        // its chip was never tapped in this session.
        val existingOther = answers[idx] as? String
        val isCustom = existingOther != null && existingOther.startsWith(OTHER_PREFIX)
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = AppUtils.dpToPx(8).toInt() }
        // The collapsed chip is shown only when the index is not expanded and the question holds
        // no typed "other" answer.
        if (!expandedOtherInputs.contains(idx) && !isCustom) {
            val otherBtn = TextView(ctx).apply {
                text = ctx.getString(R.string.work_other_option)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                setTextColor(AppUtils.getColorSafe(R.color.work_on_muted))
                setPadding(
                    AppUtils.dpToPx(12).toInt(), AppUtils.dpToPx(8).toInt(),
                    AppUtils.dpToPx(12).toInt(), AppUtils.dpToPx(8).toInt()
                )
                setOnClickListener { onOtherOptionClicked(idx) }
            }
            optionsContainer.addView(otherBtn, lp)
        } else {
            val customInput = EditText(ctx).apply {
                // The text is set before the watcher is attached, so prefilling does not write to
                // answers again.
                setText(otherTexts[idx] ?: "")
                hint = ctx.getString(R.string.work_free_input_hint)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTextColor(AppUtils.getColorSafe(R.color.work_action_primary))
                setHintTextColor(AppUtils.getColorSafe(R.color.work_on_subtle))
                setSingleLine(true)
                setBackgroundResource(R.drawable.bg_ask_user_input)
                setPadding(
                    AppUtils.dpToPx(12).toInt(), AppUtils.dpToPx(8).toInt(),
                    AppUtils.dpToPx(12).toInt(), AppUtils.dpToPx(8).toInt()
                )
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(editable: Editable?) {
                        val text = editable?.toString()?.trim() ?: ""
                        otherTexts[idx] = text
                        if (text.isNotEmpty()) {
                            // Typing replaces any option selection for this question. For example,
                            // "  blue " becomes "[OTHER] blue", and the trimmed "blue" goes into
                            // otherTexts.
                            answers[idx] = "$OTHER_PREFIX$text"
                        } else {
                            // Clearing the input removes the answer, so the question counts as
                            // unanswered again.
                            answers.remove(idx)
                        }
                        refreshSubmitButton()
                    }
                })
            }
            optionsContainer.addView(customInput, lp)
            // The input is recreated and focused on each redraw of an expanded question, such as
            // after an option tap.
            customInput.requestFocus()
        }
    }

    private fun onOtherOptionClicked(idx: Int) {
        // The expanded state is kept per index, so returning to this question shows the input
        // again.
        expandedOtherInputs.add(idx)
        model?.let { showQuestion(it) }
    }

    /**
     * chat 模式：
     * - 有选项 → 显示选项列表
     * - 无选项 → 只显示输入框与发送按钮
     */
    fun bindChat(model: AskUserItem) {
        // Chat mode shares the reset with form mode. For a new request it also clears submitting,
        // which enables sending again.
        resetStateFor(model)
        titleView.text = itemView.context.getString(R.string.work_reply_to_continue)
        progressView.visibility = View.GONE
        headerChip.visibility = View.GONE
        questionView.visibility = if (model.question.isNotEmpty()) View.VISIBLE else View.GONE
        if (model.question.isNotEmpty()) {
            questionView.setMarkdownText(model.questionSpanned)
        }
        skipButton.visibility = View.VISIBLE
        optionsContainer.removeAllViews()

        val hasOptions = model.quickReplies.isNotEmpty()
        optionsContainer.visibility = if (hasOptions) View.VISIBLE else View.GONE
        replyInput.visibility = if (hasOptions) View.GONE else View.VISIBLE
        // An empty placeholder falls back to the default reply hint.
        replyInput.hint = model.placeholder.ifEmpty { itemView.context.getString(R.string.work_ask_user_reply_hint) }
        // Clearing fires the reply watcher, which refreshes the send button for this model.
        replyInput.text.clear()

        if (hasOptions) {
            model.quickReplies.forEachIndexed { optIdx, label ->
                val row = buildFieldOption(itemView.context, label)
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                if (optIdx > 0) lp.topMargin = AppUtils.dpToPx(8).toInt()
                optionsContainer.addView(row, lp)
            }
        }

        // In chat mode the previous button is reused as skip. onPrevClicked branches on mode to
        // match this.
        prevButton.text = itemView.context.getString(R.string.work_skip)
        prevButton.visibility = if (model.allowSkip) View.VISIBLE else View.GONE
        prevButton.isEnabled = true
        prevButton.alpha = 1f
        // With quick replies the options submit on tap, so the send button is hidden.
        submitButton.visibility = if (hasOptions) View.GONE else View.VISIBLE
        submitButton.text = itemView.context.getString(R.string.work_send_button)
        refreshSubmitButton()
    }

    companion object {
        /**
         * Both markers are compared as exact strings across the answer map, isAnswered and
         * serialization. Typed "other" text always carries OTHER_PREFIX, so it cannot equal
         * SKIPPED_MARKER.
         */
        private const val SKIPPED_MARKER = "[SKIPPED]"
        private const val OTHER_PREFIX = "[OTHER] "
    }
}

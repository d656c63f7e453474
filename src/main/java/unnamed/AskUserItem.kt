/*
 * Models an ask-user card for the chat list. fromRequest copies an AskUserRequest into it and
 * turns each request question and option into AskUserQuestion and AskUserOption values. On
 * construction the item renders result and question from markdown and builds a short summary line,
 * so these derived values are fixed per instance. Because it is a data class, copy() runs the
 * constructor again and recomputes them from the new fields.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.sdk.aichat.store.RequestStore.AskUserField
import com.galnetra.work.sdk.aichat.store.RequestStore.AskUserPalette
import com.galnetra.work.sdk.aichat.store.RequestStore.AskUserRequest
import com.galnetra.work.sdk.aichat.store.RequestStore.AskUserVideoGenerate
import com.alibaba.fastjson.JSON

/**
 * AskUser 卡片 item（cardType = "ask_user"）
 */
data class AskUserItem(
    /** ask_user 模式：chat / fields / palette / video_generate 等 */
    val mode: String,
    /** 主问题文本 */
    val question: String = "",
    /** 占位文本 */
    val placeholder: String = "",
    /** 问题列表 */
    val questions: List<AskUserQuestion> = emptyList(),
    /** 字段列表 */
    val fields: List<AskUserField> = emptyList(),
    /** 色板列表 */
    val palettes: List<AskUserPalette> = emptyList(),
    /** video_generate 模式的配置 */
    val videoGenerate: AskUserVideoGenerate? = null,
    /** 是否允许跳过 */
    val allowSkip: Boolean = true,
    /** 快速回复 */
    val quickReplies: List<String> = emptyList(),
    /** 关联的 SDK 端请求 ID */
    val requestId: String = "",
    /** 请求发起时间戳 */
    val requestedAt: Long = 0L,
    /** 倒计时秒数；null 表示无倒计时 */
    val countdownSeconds: Int? = null,
    /** 用户答案 */
    val result: String = ""
) : ChatItem() {
    override val cardType = "ask_user"
    override val cardSource = "cot"

    /** result 渲染后的 markdown Spanned. */
    val resultSpanned: Spanned = if (result.isNotEmpty()) {
        // Rendered once here, so a new answer needs a new instance such as copy(result = ...). An
        // empty result gives an empty builder and skips the renderer.
        MarkdownRenderer.fromMarkdown2(result, DefaultMarkdownStyleBuilder(), MarkdownSpacing())
    } else SpannableStringBuilder("")

    /** question 渲染后的 markdown Spanned. */
    val questionSpanned: Spanned = if (question.isNotEmpty()) {
        MarkdownRenderer.fromMarkdown2(question, DefaultMarkdownStyleBuilder(), MarkdownSpacing())
    } else SpannableStringBuilder("")

    /** VIDEO_GENERATE — extract prompt from defaults JSON. */
    private val videoPrompt: String = videoGenerate?.defaultsJson?.let {
        // Malformed JSON, a missing "prompt" key or a null value all give "". A null videoGenerate
        // or defaultsJson also gives "", through the outer elvis.
        runCatching { JSON.parseObject(it).getString("prompt") ?: "" }.getOrDefault("")
    } ?: ""

    /** 摘要文本 */
    val summary: Spanned = SpannableStringBuilder("AskUser").apply {
        // The summary starts with "AskUser" and may add a quoted preview. For example, question
        // "Pick a color" in mode "chat" gives AskUser "Pick a color".
        when {
            mode == "video_generate" -> {
                if (videoPrompt.isNotEmpty()) {
                    append(" ")
                    // Text longer than 20 characters is cut to its first 20 and followed by an
                    // ellipsis. A 25-character prompt therefore shows 20 characters plus "…"
                    // inside the quotes.
                    val short = if (videoPrompt.length > 20) videoPrompt.take(20) + "\u2026" else videoPrompt
                    val start = length
                    append("\"$short\"")
                    // start is taken before the append, so the TagSpan covers the quotes as well
                    // as the text.
                    setSpan(TagSpan(), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
            mode == "chat" || mode == "fields" || mode == "palette" -> {
                if (question.isNotEmpty()) {
                    append(" ")
                    val short = if (question.length > 20) question.take(20) + "\u2026" else question
                    val start = length
                    append("\"$short\"")
                    setSpan(TagSpan(), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
            else -> {
                // Any mode not matched above previews the first question, using its header when
                // non-empty and otherwise its question text. An empty list adds no preview.
                val firstQ = questions.firstOrNull()
                val qText = firstQ?.header?.takeIf { it.isNotEmpty() }
                    ?: firstQ?.question?.takeIf { it.isNotEmpty() }
                    ?: ""
                if (qText.isNotEmpty()) {
                    append(" ")
                    val short = if (qText.length > 20) qText.take(20) + "\u2026" else qText
                    val start = length
                    append("\"$short\"")
                    setSpan(TagSpan(), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                if (questions.size > 1) {
                    // The remaining count goes after the tagged span and outside it. For example,
                    // three questions give " +2".
                    append(" +${questions.size - 1}")
                }
            }
        }
    }

    companion object {
        /**
         * A null placeholder becomes "", and result keeps its default "". Lists and videoGenerate
         * are passed through as given.
         */
        fun fromRequest(request: AskUserRequest): AskUserItem =
            AskUserItem(
                mode = request.mode,
                question = request.question,
                placeholder = request.placeholder ?: "",
                questions = request.questions.map { q ->
                    AskUserQuestion(
                        question = q.question,
                        header = q.header,
                        options = q.options.map { c ->
                            AskUserOption(label = c.label, description = c.description)
                        },
                        multiSelect = q.multiSelect,
                        allowSkip = q.allowSkip,
                        recommended = q.recommended,
                    )
                },
                fields = request.fields,
                palettes = request.palettes,
                videoGenerate = request.videoGenerate,
                allowSkip = request.allowSkip,
                quickReplies = request.quickReplies,
                requestId = request.requestId,
                requestedAt = request.requestedAt,
                countdownSeconds = request.countdownSeconds,
            )
    }
}

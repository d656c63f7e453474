/*
 * Holds a question for the user with its options and selection flags, and renders the question
 * from Markdown into styled text once, at construction.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned

data class AskUserQuestion(
    val question: String,
    val header: String = "",
    val options: List<AskUserOption> = emptyList(),
    val multiSelect: Boolean = false,
    val allowSkip: Boolean = true,
    val recommended: Int? = null
) {
    val spanned: Spanned = if (question.isNotEmpty()) {
        MarkdownRenderer.fromMarkdown2(question, DefaultMarkdownStyleBuilder(), MarkdownSpacing())
    } else {
        SpannableStringBuilder("")
    }
}

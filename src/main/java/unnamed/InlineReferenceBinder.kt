package unnamed

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.query.UserInlineReferenceType

/**
 * Shows the inline references of a user query (quoted content, referenced sessions) as one
 * single-line row each, below the query text. Rows are reused by position; the container hides
 * when there is none.
 */
class InlineReferenceBinder(private val container: LinearLayout, private val maxWidth: Int) {

    private val rows = mutableListOf<TextView>()

    fun bind(references: List<ContentPart>, hasText: Boolean) {
        container.visibility = if (references.isEmpty()) View.GONE else View.VISIBLE
        // Spacing above the rows only when query text sits above them.
        val lp = container.layoutParams as? ViewGroup.MarginLayoutParams
        if (lp != null) {
            val top = if (hasText && references.isNotEmpty()) 6.dpToPx.toInt() else 0
            if (lp.topMargin != top) {
                lp.topMargin = top
                container.layoutParams = lp
            }
        }
        while (rows.size < references.size) {
            val row = TextView(container.context).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                maxWidth = this@InlineReferenceBinder.maxWidth
                textSize = 12f
                setTextColor(ContextCompat.getColor(context, R.color.work_on_secondary))
            }
            rows += row
        }
        references.forEachIndexed { index, reference ->
            val row = rows[index]
            row.text = when (reference.type) {
                UserInlineReferenceType.SESSION -> "# ${reference.body}"
                UserInlineReferenceType.CONTENT -> "\u201C${reference.body}\u201D"
            }
            if (row.parent == null) container.addView(row)
        }
        // Rows beyond the current references leave the container but stay for reuse.
        for (index in references.size until rows.size) {
            container.removeView(rows[index])
        }
    }
}

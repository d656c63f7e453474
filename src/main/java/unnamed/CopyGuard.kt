package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/**
 * Puts text on the clipboard under a label. Refuses (returns false, nothing copied) when the text
 * is null or blank or the clipboard cannot be reached.
 */
object CopyGuard {
    fun check(context: Context, label: String, content: String?): Boolean {
        if (content.isNullOrBlank()) return false
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return false
        return runCatching { clipboard.setPrimaryClip(ClipData.newPlainText(label, content)) }.isSuccess
    }
}

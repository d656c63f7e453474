package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** Puts plain text on the system clipboard. */
object ClipboardHelper {

    /** False when there is no clipboard service or the write fails. */
    fun copyText(context: Context, label: String, text: String): Boolean {
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return false
        return runCatching { manager.setPrimaryClip(ClipData.newPlainText(label, text)) }.isSuccess
    }
}

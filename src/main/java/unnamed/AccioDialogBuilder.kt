/*
 * The setters read title, message and button labels from string resources as they are called, and
 * each returns the builder for chaining. show builds a platform AlertDialog from whatever was set
 * and displays it. Calling a setter twice keeps the last value.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context

/**
 * The app's confirmation dialog: a title, a message and up to two buttons, each running its
 * action and closing the dialog.
 */
class AccioDialogBuilder(private val context: Context) {
    private var title: CharSequence? = null
    private var message: CharSequence? = null
    private var positive: Pair<CharSequence, () -> Unit>? = null
    private var negative: Pair<CharSequence, () -> Unit>? = null

    fun setTitle(resId: Int): AccioDialogBuilder = apply { title = context.getString(resId) }

    fun setMessage(resId: Int): AccioDialogBuilder = apply { message = context.getString(resId) }

    fun setPositiveButton(resId: Int, action: () -> Unit): AccioDialogBuilder =
        apply { positive = context.getString(resId) to action }

    fun setNegativeButton(resId: Int, action: () -> Unit): AccioDialogBuilder =
        apply { negative = context.getString(resId) to action }

    fun show(): AlertDialog {
        // Title and message may still be null here, giving a dialog without them.
        val builder = AlertDialog.Builder(context).setTitle(title).setMessage(message)
        // A button that was never set is left off the dialog.
        positive?.let { (text, action) -> builder.setPositiveButton(text) { _, _ -> action() } }
        negative?.let { (text, action) -> builder.setNegativeButton(text) { _, _ -> action() } }
        return builder.show()
    }
}

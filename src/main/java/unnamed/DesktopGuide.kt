package unnamed

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.galnetra.android.app.R
import com.galnetra.work.runtime.vo.AgentVO

/**
 * Tells the user that an agent can only run with a desktop connected and offers to connect one.
 * onDismiss runs whenever the guide closes; onConnect runs when the user picks "connect".
 */
class DesktopGuide(
    private val fragment: Fragment,
    private val agent: AgentVO,
    private val onDismiss: () -> Unit,
    private val onConnect: () -> Unit,
) {
    private var dialog: AlertDialog? = null

    fun show() {
        val context = fragment.context ?: return
        dialog = AlertDialog.Builder(context)
            .setTitle(agent.name)
            .setMessage(context.getString(R.string.work_desktop_guide_message, agent.name))
            .setNegativeButton(R.string.work_cancel, null)
            .setPositiveButton(R.string.work_desktop_guide_connect) { _, _ -> onConnect() }
            .setOnDismissListener {
                dialog = null
                onDismiss()
            }
            .show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}

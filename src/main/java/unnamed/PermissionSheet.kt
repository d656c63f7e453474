package unnamed

import android.view.Menu
import android.view.View
import android.widget.PopupMenu
import com.galnetra.android.app.R

/**
 * The permission-mode picker of the composer: a menu at the mode button with "default permission"
 * (the sandbox stays on) and "full access" (bypass the sandbox), the current mode checked.
 * Picking the other mode hands its bypass flag to onSelected; picking the current one only closes.
 */
object PermissionSheet {
    private const val ITEM_DEFAULT = 1
    private const val ITEM_FULL_ACCESS = 2

    fun create(anchor: View, bypassSandbox: Boolean, onSelected: (Boolean) -> Unit): PopupMenu {
        val context = anchor.context
        val menu = PopupMenu(context, anchor)
        menu.menu.add(Menu.NONE, ITEM_DEFAULT, 0, context.getString(R.string.work_default_permission_short))
            .isCheckable = true
        menu.menu.add(Menu.NONE, ITEM_FULL_ACCESS, 1, context.getString(R.string.work_full_access_short))
            .isCheckable = true
        menu.menu.findItem(if (bypassSandbox) ITEM_FULL_ACCESS else ITEM_DEFAULT).isChecked = true
        menu.setOnMenuItemClickListener { item ->
            val selected = item.itemId == ITEM_FULL_ACCESS
            if (selected != bypassSandbox) onSelected(selected)
            true
        }
        menu.show()
        return menu
    }

    fun show(anchor: View, bypassSandbox: Boolean, onSelected: (Boolean) -> Unit): PopupMenu =
        create(anchor, bypassSandbox, onSelected)
}

package com.galnetra.work.widget

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import unnamed.ComposePluginItem

/**
 * The plugin popup of the compose bar: lists the plugins with the referenced ones checked.
 * A toggle goes through [onToggle] (plugin id, new enabled state, the ids referenced before the
 * toggle, result callback); the ids the result reports become the checked set. Plugins the agent
 * requires stay checked and cannot be toggled.
 */
class ComposePluginPanelController(
    private val onToggle: (String, Boolean, Set<String>, (Result<Set<String>>) -> Unit) -> Unit,
) {
    private var popup: PopupWindow? = null
    private var plugins: List<ComposePluginItem> = emptyList()
    private var selectedIds: Set<String> = emptySet()
    private var requiredIds: Set<String> = emptySet()
    private var selectionChanged = false
    private var onDone: ((Boolean) -> Unit)? = null

    fun show(
        anchor: View,
        plugins: List<ComposePluginItem>,
        boundIds: Collection<String>,
        linkType: RcLinkType,
        requiredPluginIds: Collection<String>,
        contextKey: String?,
    ) {
        this.plugins = plugins.toList()
        requiredIds = requiredPluginIds.toSet()
        open(anchor, boundIds.toSet(), null)
    }

    /** Opens on the last listed plugins with [selectedIds] checked; [onDone] hears whether they changed. */
    fun show(anchor: View, isOnboarding: Boolean, selectedIds: Set<String>, onDone: (Boolean) -> Unit) {
        open(anchor, selectedIds, onDone)
    }

    /** Opens for a signed-in user, or closes when open. */
    fun toggle(anchorView: View, instanceId: String?, isLoggedIn: Boolean) {
        when {
            isPopupShowing() -> dismiss()
            isLoggedIn -> open(anchorView, selectedIds, null)
        }
    }

    fun isPopupShowing(): Boolean = popup?.isShowing == true

    fun dismiss() {
        popup?.dismiss()
    }

    fun dismissPopup() = dismiss()

    private fun open(anchor: View, selected: Set<String>, done: ((Boolean) -> Unit)?) {
        popup?.setOnDismissListener(null)
        popup?.dismiss()
        selectedIds = selected + requiredIds
        selectionChanged = false
        onDone = done
        val rows = LinearLayout(anchor.context).apply { orientation = LinearLayout.VERTICAL }
        render(rows)
        popup = PopupWindow(rows, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            isOutsideTouchable = true
            setOnDismissListener {
                popup = null
                onDone?.invoke(selectionChanged)
                onDone = null
            }
            if (anchor.isAttachedToWindow) showAtLocation(anchor, Gravity.BOTTOM or Gravity.START, 0, anchor.height)
        }
    }

    private fun render(rows: LinearLayout) {
        rows.removeAllViews()
        plugins.forEach { plugin ->
            rows.addView(CheckBox(rows.context).apply {
                text = plugin.displayName.ifBlank { plugin.name }
                isChecked = plugin.id in selectedIds
                isEnabled = plugin.enabled && !plugin.unsupported && plugin.id !in requiredIds
                setOnClickListener {
                    val enable = plugin.id !in selectedIds
                    onToggle(plugin.id, enable, selectedIds) { result ->
                        result.onSuccess { ids ->
                            selectionChanged = selectionChanged || ids != selectedIds
                            selectedIds = ids + requiredIds
                        }
                        rows.post { render(rows) }
                    }
                }
            })
        }
    }
}

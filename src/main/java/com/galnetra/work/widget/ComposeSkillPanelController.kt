/*
 * Keeps one popup and one row list, each built on first render and reused. showSkills, showLoading
 * and onQueryChanged all store the query and rebuild the rows through render, which matches the
 * stored skills on name or id, ignoring case. onQueryChanged needs a render to have recorded an
 * anchor first. dismiss clears the popup and the anchor, so the next render builds a new window.
 */
package com.galnetra.work.widget

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import unnamed.Skill

/**
 * The skill popup above the compose bar: the agent's skills filtered by the "/query" being typed.
 * Picking one hands it to [onSelected] and closes the popup.
 */
class ComposeSkillPanelController(
    private val onSelected: (Skill) -> Unit,
) {
    private var popup: PopupWindow? = null
    private var list: LinearLayout? = null
    private var anchor: View? = null
    private var skills: List<Skill> = emptyList()
    private var query: String = ""

    fun setSkills(skills: List<Skill>) {
        this.skills = skills.toList()
    }

    /** Shows (or refreshes) the popup with the skills whose name or id contains the query. */
    fun showSkills(anchor: View, skills: List<Skill>, query: String, linkType: RcLinkType) {
        this.skills = skills.toList()
        this.query = query
        render(anchor, loading = false)
    }

    fun showLoading(anchor: View, query: String, linkType: RcLinkType) {
        this.query = query
        render(anchor, loading = true)
    }

    /** The typed query changed: the shown list follows it, sized to the visible viewport. */
    fun onQueryChanged(viewportHeight: Int, query: String) {
        this.query = query
        // With no anchor (never rendered, or dismissed) the query is only stored and nothing is
        // shown.
        val shownAnchor = anchor ?: return
        // Half the viewport: a 900-pixel viewport gives a 450-pixel popup; zero or a negative
        // height makes it wrap its content.
        val height = if (viewportHeight > 0) viewportHeight / 2 else ViewGroup.LayoutParams.WRAP_CONTENT
        popup?.height = height
        // Setting the height alone does not resize a window already on screen, so a showing popup
        // is updated as well.
        popup?.let { if (it.isShowing) it.update(it.width, height) }
        render(shownAnchor, loading = false)
    }

    fun isPopupShowing(): Boolean = popup?.isShowing == true

    fun dismiss() {
        popup?.dismiss()
        popup = null
        anchor = null
    }

    fun dismissPopup() = dismiss()

    private fun render(anchor: View, loading: Boolean) {
        this.anchor = anchor
        val context = anchor.context
        // The row container outlives dismiss, because dismiss does not clear list.
        val rows = list ?: LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }.also { list = it }
        rows.removeAllViews()
        val matches = skills.filter {
            query.isBlank() || it.name.contains(query, ignoreCase = true) || it.id.contains(query, ignoreCase = true)
        }
        if (loading) {
            // While loading, a placeholder row comes first, followed by any stored skills that
            // already match.
            rows.addView(TextView(context).apply { text = "…" })
        }
        matches.forEach { skill ->
            rows.addView(TextView(context).apply {
                text = skill.name
                setOnClickListener {
                    // The popup is dismissed before onSelected runs, so the callback finds it
                    // closed and may open it again.
                    dismiss()
                    onSelected(skill)
                }
            })
        }
        val window = popup ?: PopupWindow(
            ScrollView(context).apply { (rows.parent as? ViewGroup)?.removeView(rows); addView(rows) },
            anchor.width.takeIf { it > 0 } ?: ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { isOutsideTouchable = true }.also { popup = it }
        // A popup that is already showing is only refreshed; if the anchor is not attached, the
        // window is built but not shown.
        if (!window.isShowing && anchor.isAttachedToWindow) {
            window.showAtLocation(anchor, Gravity.BOTTOM or Gravity.START, 0, anchor.height)
        }
    }
}

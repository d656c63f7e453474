package com.galnetra.work.widget

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import unnamed.ModelVO

/**
 * The model sheet of the compose bar: lists the catalog models with the current one marked, and
 * hands the picked model to [onSelected]. It closes when its owner's scope ends.
 */
class ComposeModelPanelController(
    scope: CoroutineScope,
    private val onSelected: (ModelVO) -> Unit,
) {
    private var popup: PopupWindow? = null
    private var models: List<ModelVO> = emptyList()
    private var selectedId: String = ""
    private var upgradeEligible = false
    private var active = true

    init {
        scope.coroutineContext[Job]?.invokeOnCompletion { dismiss() }
    }

    /** Locked models are listed (as not selectable) only when the user can upgrade to them. */
    fun setUpgradeEligible(eligible: Boolean) {
        upgradeEligible = eligible
    }

    /** An inactive panel (e.g. the home tab is hidden) closes and does not open. */
    fun setActive(active: Boolean) {
        this.active = active
        if (!active) dismiss()
    }

    fun show(anchor: View, models: List<ModelVO>, selectedId: String, linkType: RcLinkType? = null) {
        if (!active) return
        this.models = models.toList()
        this.selectedId = selectedId
        dismiss()
        val context = anchor.context
        val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        models.filter { !it.locked || upgradeEligible }.forEach { model ->
            rows.addView(TextView(context).apply {
                text = if (model.id == selectedId) "✓ ${model.name}" else model.name
                isEnabled = !model.locked
                setOnClickListener {
                    dismiss()
                    this@ComposeModelPanelController.selectedId = model.id
                    onSelected(model)
                }
            })
        }
        popup = PopupWindow(rows, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            isOutsideTouchable = true
            if (anchor.isAttachedToWindow) showAtLocation(anchor, Gravity.BOTTOM or Gravity.START, 0, anchor.height)
        }
    }

    fun showSheet(anchor: View, models: List<ModelVO>, selectedId: String, linkType: RcLinkType?) =
        show(anchor, models, selectedId, linkType)

    /** Opens with the last listed models, or closes when open. */
    fun toggle(anchor: View) {
        if (popup?.isShowing == true) dismiss() else show(anchor, models, selectedId)
    }

    fun dismiss() {
        popup?.dismiss()
        popup = null
    }

    fun dismissSheet() = dismiss()
}

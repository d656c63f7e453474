/*
 * Renders one permission request as a card and sends the user's decision through the tool action
 * gateway. bind stores the item, then either swaps in a browser-extension layout whose close
 * button denies, or shows a collapsible title and description with allow, always-allow and deny
 * buttons. Always-allow opens a popup that offers either the current command or its whole type,
 * each with a tooltip. Every decision goes through sendPermissionResult, which tracks the click,
 * builds per-permission results, submits them and cancels the stored request. Button listeners
 * read currentItem, so taps before the first bind do nothing.
 */
package com.galnetra.work.aichat.components.tools.permission

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.sdk.aichat.store.PermissionRequestStore
import com.galnetra.work.session.AccioWorkServices
import unnamed.AccioDPLToast
import unnamed.AppUtils
import unnamed.PermissionItem
import unnamed.PermissionResultInput
import unnamed.ToolIconHelper
import unnamed.UtTrackManager

class PermissionCardView(context: Context) : LinearLayout(context) {

    private val collapsibleLayout: CollapsibleLayout
    private val llFooter: LinearLayout
    private val btnAllow: TextView
    private val btnAlwaysAllow: TextView
    private val btnDeny: TextView
    private val tvDesc: TextView
    private val tvToolChip: TextView
    private val tvResult: TextView
    /**
     * Null until the first browser-extension item, then inflated once and reused for later items.
     */
    private var browserExtensionView: View? = null

    /**
     * The last bound item; every footer button acts on it.
     */
    private var currentItem: PermissionItem? = null

    init {
        orientation = VERTICAL
        setBackgroundResource(R.drawable.bg_ask_user_card)

        collapsibleLayout = CollapsibleLayout(context)
        collapsibleLayout.setIconRes(ToolIconHelper.toolNameToDrawable("permission"))
        collapsibleLayout.setHeaderPadding(
            AppUtils.dpToPx(14).toInt(),
            AppUtils.dpToPx(10).toInt(),
            AppUtils.dpToPx(6).toInt()
        )
        addView(collapsibleLayout, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ))

        // 描述内容区（收起/展开）
        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.layout_item_permission, null, false)
        tvDesc = contentView.findViewById(R.id.tv_permission_desc)!!
        tvToolChip = contentView.findViewById(R.id.tv_tool_chip)!!
        collapsibleLayout.setCollapseContentView(contentView)

        // Inflated against this card for its layout params, then attached explicitly by addView
        // below.
        val footerView = LayoutInflater.from(context)
            .inflate(R.layout.layout_permission_footer, this, false)

        val view = footerView
        addView(view)

        llFooter = view.findViewById(R.id.ll_permission_footer)!!
        btnAllow = view.findViewById(R.id.btn_allow)!!
        btnAlwaysAllow = view.findViewById(R.id.btn_always_allow)!!
        btnDeny = view.findViewById(R.id.btn_deny)!!
        tvResult = view.findViewById(R.id.tv_permission_result)!!

        btnAllow.setOnClickListener { currentItem?.let { sendPermissionResult(it, "allow") } }
        btnAlwaysAllow.setOnClickListener { anchorView ->
            currentItem?.let { showAlwaysAllowPopup(anchorView, it) }
        }
        btnDeny.setOnClickListener { currentItem?.let { sendPermissionResult(it, "denied") } }
    }

    private fun bindBrowserExtension(item: PermissionItem) {
        // Hides the whole normal card, including the footer's parent container, before showing the
        // extension layout; showNormalPermission undoes this.
        collapsibleLayout.visibility = View.GONE
        llFooter.visibility = View.GONE
        tvResult.visibility = View.GONE
        (llFooter.parent as? View)?.visibility = View.GONE

        // Reuses the existing extension view; only the first call inflates it and appends it to
        // the end of the card.
        val extView = browserExtensionView ?: run {
            val newExtView = LayoutInflater.from(context)
                .inflate(R.layout.layout_browser_extension_permission, this, false)
            addView(newExtView)
            browserExtensionView = newExtView
            newExtView
        }
        extView.visibility = View.VISIBLE
        // The listener is replaced on each bind, so closing denies the item bound most recently
        // rather than an earlier one.
        extView.findViewById<View>(R.id.btn_browser_close)!!.setOnClickListener {
            sendPermissionResult(item, "denied")
        }
    }

    /**
     * Copies each permission map and adds a result. For allow_always_type, entries of type
     * "permission" get plain "allow" while others keep allow_always_type. For example,
     * [{type:permission},{type:path}] becomes results allow and allow_always_type. With no
     * permissions list, a single permission entry carrying the given result is returned.
     */
    private fun buildUserPermission(
        model: PermissionItem,
        result: String
    ): List<Map<String, Any?>> {
        val permissions = model.permissions
        return if (permissions != null) {
            permissions.map { permission ->
                val permResult = if (result == "allow_always_type" && permission["type"] == "permission") {
                    "allow"
                } else result
                permission.toMutableMap().apply { put("result", permResult) }
            }
        } else {
            listOf(mapOf("type" to "permission", "result" to result))
        }
    }

    private fun sendPermissionResult(model: PermissionItem, result: String) {
        // An empty request id stops here with a toast, so nothing is tracked, submitted or removed
        // from the store.
        if (model.requestId.isEmpty()) {
            AccioDPLToast.showText(context, context.getString(R.string.work_missing_request_id_toast))
            return
        }
        // allow, allow_always and allow_always_type all contain "allow" and count as approve;
        // "denied" maps to deny.
        val action = if (result.contains("allow")) {
            "approve"
        } else {
            "deny"
        }
        UtTrackManager.instance.trackClick(
            ":::accio_message.approval_action",
            mapOf("action" to action)
        )
        val userPermission = buildUserPermission(model, result)
        // callId falls back to requestId, and an empty tool name is sent as null.
        AccioWorkServices.toolActionGateway.submitInput(
            PermissionResultInput(
                conversationId = model.conversationId,
                messageId = model.messageId,
                callId = model.callId ?: model.requestId,
                userPermission = userPermission,
                uniqueId = model.sessionId,
                agentId = model.agentId,
                ts = model.timestamp,
                timeoutMs = model.timeoutMs,
                toolName = model.toolName.ifEmpty { null },
            )
        )
        // Removes the request from the store after submission, keyed by request id and call id.
        PermissionRequestStore.instance.cancelRequest(model.requestId, model.callId)
    }

    private fun showAlwaysAllowPopup(anchor: View, model: PermissionItem) {
        val popupView = LayoutInflater.from(context)
            .inflate(R.layout.layout_permission_always_allow_popup, null)
        // The last argument makes the popup focusable, which together with isOutsideTouchable lets
        // outside taps dismiss it.
        val popup = PopupWindow(popupView, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            elevation = 16f
            isOutsideTouchable = true
        }
        // The command tooltip falls back to the description when there is no command.
        val command = model.command ?: model.description
        val category = model.commandType
        popupView.findViewById<View>(R.id.item_current_command)!!.setOnClickListener {
            popup.dismiss()
            sendPermissionResult(model, "allow_always")
        }
        popupView.findViewById<View>(R.id.ic_hint_current)!!.setOnClickListener { tip ->
            showTooltip(tip, context.getString(R.string.work_permission_always_allow_command, command))
        }
        popupView.findViewById<View>(R.id.item_this_type)!!.setOnClickListener {
            popup.dismiss()
            sendPermissionResult(model, "allow_always_type")
        }
        popupView.findViewById<View>(R.id.ic_hint_type)!!.setOnClickListener { tip ->
            showTooltip(tip, context.getString(R.string.work_permission_always_allow_command, category))
        }
        // The popup view is not laid out yet, so it is measured with unspecified specs to get the
        // size needed for placement.
        popupView.measure(android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED), android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED))
        val popupWidth = popupView.measuredWidth
        val anchorWidth = anchor.width
        // Centres the popup over the anchor: a 300 px button and a 200 px popup give an offsetX of
        // 50.
        val offsetX = (anchorWidth - popupWidth) / 2
        // The negative y offset moves the popup from below the anchor to just above it; a 120 px
        // popup on a 40 px button gives -160.
        popup.showAsDropDown(anchor, offsetX, -(popupView.measuredHeight + anchor.height), android.view.Gravity.START)
    }

    private fun showNormalPermission() {
        // Restores the containers that the extension path hid; the footer row and result text
        // themselves are reset in bind.
        collapsibleLayout.visibility = View.VISIBLE
        (llFooter.parent as? View)?.visibility = View.VISIBLE
        browserExtensionView?.visibility = View.GONE
    }

    private fun showTooltip(anchor: View, text: String) {
        val tv = TextView(context).apply {
            this.text = text
            textSize = 12f
            setTextColor(AppUtils.getColorSafe(R.color.work_action_primary))
            setPadding(24, 16, 24, 16)
            setBackgroundResource(R.drawable.bg_permission_popup)
            // Caps tooltip width at 60% of the screen, so a 1080 px wide display allows 648 px
            // before the text wraps.
            maxWidth = (anchor.resources.displayMetrics.widthPixels * 0.6f).toInt()
        }
        val popup = PopupWindow(tv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            elevation = 12f
            isOutsideTouchable = true
        }
        tv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // Places the tooltip 8 px right of the anchor and lifts it to centre it vertically: a 60
        // px tooltip beside a 40 px anchor gets a y offset of -(30 + 20) = -50.
        popup.showAsDropDown(anchor, anchor.width + 8, -(tv.measuredHeight / 2 + anchor.height / 2), Gravity.START)
    }

    fun bind(item: PermissionItem) {
        currentItem = item

        // Extension items skip all normal binding and return early.
        if (item.isBrowserExtension) {
            bindBrowserExtension(item)
            return
        }

        showNormalPermission()
        collapsibleLayout.setTitle(item.title(context))
        collapsibleLayout.titleMaxLines = 2
        tvDesc.text = item.description
        // bash is shown as SHELL and other names are upper-cased; an empty name hides the chip
        // entirely.
        tvToolChip.text = if (item.toolName == "bash") "SHELL" else item.toolName.uppercase()
        tvToolChip.visibility = if (item.toolName.isNotEmpty()) View.VISIBLE else View.GONE
        llFooter.visibility = View.VISIBLE
        // The result text is hidden on every bind.
        tvResult.visibility = View.GONE

        // Collapses the card on each bind, so a reused view starts collapsed whatever the previous
        // item left.
        if (collapsibleLayout.isExpanded()) {
            collapsibleLayout.setExpanded(false, false)
        }
    }
}

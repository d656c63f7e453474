/*
 * Binds a PermissionItem into a collapsible card with a footer of allow, always-allow and deny
 * buttons, or hides both and shows a browser extension prompt instead. Views are inflated once in
 * init, and onBind only switches visibility, text and expansion depending on whether model.result
 * is set. Every button click reads the model bound at that moment and goes through
 * submitPermission. That method builds per-field results, sends a PermissionResultInput through
 * the tool action gateway, then cancels the request in PermissionRequestStore. The always-allow
 * button first opens a popup offering allow_always or allow_always_type.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.session.AccioWorkServices

internal class PermissionViewHolder(
    pageTrackInfo: PageTrackInfo,
    rootView: LinearLayout,
    private val collapsibleLayout: CollapsibleLayout
) : BindableViewHolder<PermissionItem>(rootView, pageTrackInfo) {

    private val descView: TextView
    private val toolChip: TextView
    private val footerView: View
    private val footerLayout: LinearLayout
    private val allowButton: TextView
    private val alwaysAllowButton: TextView
    private val denyButton: TextView
    private val resultText: TextView

    // 浏览器扩展权限相关视图
    private var browserExtensionView: View? = null

    init {
        // Inflated without a parent and handed to the CollapsibleLayout below rather than attached
        // to rootView.
        val contentView = LayoutInflater.from(itemView.context).inflate(R.layout.layout_item_permission, null, false)

        descView = contentView.findViewById(R.id.tv_permission_desc)!!
        toolChip = contentView.findViewById(R.id.tv_tool_chip)!!

        collapsibleLayout.setCollapseContentView(contentView)
        collapsibleLayout.setIconRes(ToolIconHelper.toolNameToDrawable("permission"))

        // Inflated against rootView only for layout params, then added explicitly on the next
        // line, so it sits after rootView's existing children.
        footerView = LayoutInflater.from(itemView.context)
            .inflate(R.layout.layout_permission_footer, rootView, false)
        rootView.addView(footerView)

        footerLayout = footerView.findViewById(R.id.ll_permission_footer)!!
        allowButton = footerView.findViewById(R.id.btn_allow)!!
        alwaysAllowButton = footerView.findViewById(R.id.btn_always_allow)!!
        denyButton = footerView.findViewById(R.id.btn_deny)!!
        resultText = footerView.findViewById(R.id.tv_permission_result)!!

        // Each listener reads model at click time, so after a rebind the buttons act on the new
        // item; with no model bound the click does nothing.
        allowButton.setOnClickListener {
            val currentModel = model ?: return@setOnClickListener
            submitPermission(currentModel, "allow")
        }
        alwaysAllowButton.setOnClickListener { view ->
            val currentModel = model ?: return@setOnClickListener
            showAlwaysAllowPopup(view, currentModel)
        }
        denyButton.setOnClickListener {
            val currentModel = model ?: return@setOnClickListener
            submitPermission(currentModel, "denied")
        }
    }

    /**
     * Undoes showBrowserExtensionPermission, which matters when a reused holder last showed the
     * browser extension view.
     */
    private fun showDefaultLayout() {
        collapsibleLayout.visibility = View.VISIBLE
        footerView.visibility = View.VISIBLE
        browserExtensionView?.visibility = View.GONE
    }

    private fun showHintPopup(anchor: View, text: String) {
        val context = anchor.context
        val contentView = TextView(context).apply {
            this.text = text
            textSize = 12f
            setTextColor(AppUtils.getColorSafe(R.color.work_action_primary))
            setPadding(24, 16, 24, 16)
            setBackgroundResource(R.drawable.bg_permission_popup)
            val screenWidth = anchor.resources.displayMetrics.widthPixels
            // Caps the hint at 60% of the screen width, for example 648px on a 1080px-wide
            // display, so long text wraps.
            maxWidth = (screenWidth * 0.6f).toInt()
        }
        val popup = PopupWindow(
            contentView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            elevation = 12f
            isOutsideTouchable = true
        }

        // Measured up front because the popup is not laid out yet and the vertical offset needs
        // its height.
        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        // 显示在图标右侧，并与图标垂直居中
        val offsetX = anchor.width + 8
        // showAsDropDown places the popup below the anchor, so subtracting half of both heights
        // lines up their centres; a 40px hint beside a 24px icon is raised by 20 + 12 = 32px.
        val offsetY = -(contentView.measuredHeight / 2 + anchor.height / 2)
        popup.showAsDropDown(anchor, offsetX, offsetY, Gravity.START)
    }

    private fun showBrowserExtensionPermission(model: PermissionItem) {
        // 隐藏默认布局
        collapsibleLayout.visibility = View.GONE
        footerView.visibility = View.GONE

        // 获取或创建浏览器扩展提示视图
        val rootLayout = itemView as LinearLayout
        // Inflated once and kept; later binds only make it visible again.
        if (browserExtensionView == null) {
            browserExtensionView = LayoutInflater.from(itemView.context)
                .inflate(R.layout.layout_browser_extension_permission, rootLayout, false)
            rootLayout.addView(browserExtensionView)
        }
        browserExtensionView?.visibility = View.VISIBLE
        // The listener is reset on every bind so that it captures the current model; closing the
        // prompt submits a denial.
        browserExtensionView?.findViewById<View>(R.id.btn_browser_close)?.setOnClickListener {
            submitPermission(model, "denied")
        }
    }

    /**
     * With a permissions list, each field map is copied and given a result. allow_always_type
     * becomes allow for fields whose type is permission, and other fields keep the raw value. So
     * fields typed permission and path give allow and allow_always_type. Without a list, a single
     * permission entry is sent.
     */
    private fun buildPermissionResults(model: PermissionItem, result: String): List<Map<String, Any?>> {
        val fields = model.permissions
        return if (fields != null) {
            fields.map { field ->
                val fieldResult = if (result == "allow_always_type" && field["type"] == "permission") {
                    "allow"
                } else {
                    result
                }
                field.toMutableMap().apply { this["result"] = fieldResult }
            }
        } else {
            listOf(mapOf("type" to "permission", "result" to result))
        }
    }

    /**
     * The browser extension case returns early, so the title, chip, result text and expansion
     * state are left as they were.
     */
    override fun onBind(model: PermissionItem) {
        // 浏览器扩展权限：显示简单提示，覆盖默认布局
        if (model.isBrowserExtension) {
            showBrowserExtensionPermission(model)
            return
        }

        // 显示默认布局
        showDefaultLayout()

        val context = itemView.context
        collapsibleLayout.setTitle(model.title(context))
        descView.text = model.description

        // bash is shown as SHELL and any other name is upper-cased; an empty name hides the chip.
        val chipText = if (model.toolName == "bash") "SHELL" else model.toolName.uppercase()
        toolChip.text = chipText
        toolChip.visibility = if (model.toolName.isNotEmpty()) View.VISIBLE else View.GONE

        // 已处理状态：显示结果文本，隐藏 footer 按钮
        if (model.result.isNotEmpty()) {
            footerLayout.visibility = View.GONE
            resultText.visibility = View.VISIBLE
            // Any result other than the three allow values, including denied, shows the denied
            // text.
            val displayText = when (model.result) {
                "allow" -> itemView.context.getString(R.string.work_permission_result_allow)
                "allow_always" -> itemView.context.getString(R.string.work_permission_result_allow_always_current)
                "allow_always_type" -> itemView.context.getString(R.string.work_permission_result_allow_always_type)
                else -> itemView.context.getString(R.string.work_permission_result_denied)
            }
            resultText.text = displayText
        } else {
            // 待处理状态：显示按钮，隐藏结果文本
            footerLayout.visibility = View.VISIBLE
            resultText.visibility = View.GONE
        }

        // 待处理状态自动展开，已处理状态自动折叠
        if (model.result.isEmpty() && !collapsibleLayout.isExpanded) {
            collapsibleLayout.setExpanded(true, false)
        } else if (model.result.isNotEmpty() && collapsibleLayout.isExpanded) {
            collapsibleLayout.setExpanded(false, false)
        }
    }

    private fun submitPermission(model: PermissionItem, result: String) {
        // Without a requestId nothing is sent or cancelled; the user only sees a toast.
        if (model.requestId.isEmpty()) {
            AccioDPLToast.showText(
                itemView.context,
                itemView.context.getString(R.string.work_missing_request_id_toast)
            )
            return
        }

        val results = buildPermissionResults(model, result)

        // callId falls back to requestId, and an empty toolName is sent as null. After submitting,
        // the request is cancelled in PermissionRequestStore using both requestId and callId.
        AccioWorkServices.toolActionGateway.submitInput(
            PermissionResultInput(
                conversationId = model.conversationId,
                agentId = model.agentId,
                callId = model.callId ?: model.requestId,
                userPermission = results,
                messageId = model.messageId,
                uniqueId = model.uniqueId,
                ts = model.timestamp,
                timeoutMs = model.timeoutMs,
                toolName = if (model.toolName.isEmpty()) null else model.toolName
            )
        )

        // 权限提交后清理 Store 中的残留请求
        com.galnetra.work.sdk.aichat.store.PermissionRequestStore.cancelRequest(
            model.requestId,
            model.callId
        )
    }

    private fun showAlwaysAllowPopup(anchor: View, model: PermissionItem) {
        val context = anchor.context

        // 1. 加载 popup 布局
        val contentView = LayoutInflater.from(context).inflate(R.layout.layout_permission_always_allow_popup, null)

        // 2. 创建 PopupWindow
        // 参数: contentView, width(wrap_content), height(wrap_content), focusable(true)
        val popup = PopupWindow(
            contentView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            elevation = 16f               // 设置阴影
            isOutsideTouchable = true     // 点击外部关闭
        }

        // 3. 准备数据
        // logic: 优先使用 displayName，如果为空则使用 description
        val currentDisplay = model.command ?: model.description
        // 使用 typeHint
        val typeName = model.commandType

        // 4. 设置点击事件逻辑
        // 逻辑: 本次永久允许
        contentView.findViewById<View>(R.id.item_current_command)!!.setOnClickListener {
            // The popup is dismissed before submitting. allow_always is sent as is, while
            // allow_always_type is expanded per field by buildPermissionResults.
            popup.dismiss()
            submitPermission(model, "allow_always")
        }

        // The hint is formatted with command, or with description when command is null.
        contentView.findViewById<View>(R.id.ic_hint_current)!!.setOnClickListener { view ->
            val tips = context.getString(R.string.work_permission_always_allow_command, currentDisplay)
            showHintPopup(view, tips)
        }

        contentView.findViewById<View>(R.id.item_this_type)!!.setOnClickListener {
            popup.dismiss()
            // 逻辑: 本次类型永久允许 (使用 allow_always_type)
            submitPermission(model, "allow_always_type")
        }

        // Uses the same string resource as the command hint, formatted with commandType instead.
        contentView.findViewById<View>(R.id.ic_hint_type)!!.setOnClickListener { view ->
            val tips = context.getString(R.string.work_permission_always_allow_command, typeName)
            showHintPopup(view, tips)
        }

        // 5. 计算并显示位置
        // 先测量 View 大小，以便居中
        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val popupWidth = contentView.measuredWidth
        val popupHeight = contentView.measuredHeight

        // 计算居中偏移量
        // x轴: (按钮宽度 - 弹窗宽度) / 2
        val xOffset = (anchor.width - popupWidth) / 2
        // y轴: 向上偏移弹窗高度加按钮高度，使弹窗底部紧贴按钮顶部
        val yOffset = -(popupHeight + anchor.height)

        // A 200px by 100px popup over a 120px by 40px button gets xOffset -40 and yOffset -140.
        // That centres it horizontally and puts its bottom on the button's top.
        popup.showAsDropDown(anchor, xOffset, yOffset, Gravity.START)
    }
}

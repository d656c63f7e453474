/*
 * Test screen for a RemoteControlManager. The user picks a PC or VPS link, connects, prepares an
 * agent and a conversation, sends chat JSON and fires preset commands, and every step is written
 * to a timestamped log. The manager is the shared state. Changing the link type replaces it, so
 * the two jobs that collect its connection state and message flow are cancelled and started again
 * each time. The command lambdas, the chat sender and the connect handlers read `manager` when
 * they run, so they always use the current instance. The views must be bound before any collector
 * or button handler touches them.
 */
package com.galnetra.work.sdk.aichat.remote.test

import android.alibaba.member.base.MemberInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galnetra.android.app.R
import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.websocket.EventPayload
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import unnamed.LogTextUtils
import unnamed.WsUrlBuilder

/**
 * 远程控制联调测试页
 *
 * 通过此 Activity 可以：
 * 1. 建立/断开 WebSocket 连接
 * 2. 创建新会话
 * 3. 发送聊天消息并查看实时回复（append 流式展示）
 * 4. 调用远程命令按钮
 * 5. 查看通信日志
 */
class RemoteControlTestActivity : AppCompatActivity() {

    /**
     * Runs on Main because every coroutine launched here writes to views; onDestroy cancels it,
     * which also stops any command still in flight.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Both job handles are kept so onLinkTypeSwitch and onDestroy can stop collecting from a
     * manager before it is destroyed.
     */
    private var messageCollectJob: Job? = null
    private var connectionStateJob: Job? = null

    // 当前链路类型（默认 PC 链路）
    private var linkType: RcLinkType = RcLinkType.PC
    /**
     * This is a var and is reassigned in onLinkTypeSwitch, so nothing should hold on to the old
     * instance.
     */
    private var manager = RemoteControlManager(linkType)

    // 连接状态
    internal lateinit var tvConnectionStatus: TextView
    private lateinit var tvEnvInfo: TextView
    private lateinit var etToken: EditText

    // 链路选择
    private lateinit var rgLinkType: RadioGroup
    private lateinit var rbPc: RadioButton
    private lateinit var rbVps: RadioButton
    private lateinit var etDeviceId: EditText

    // 会话管理
    private lateinit var etAgentId: EditText
    private lateinit var etConversationId: EditText

    // 聊天
    private lateinit var etChatInput: EditText
    private lateinit var tvChatResponse: TextView
    /**
     * Gathers the chunks of the current streamed reply; onSendChatClick clears it before each
     * send, so one reply never runs into the next.
     */
    private val chatResponseBuilder = StringBuilder()

    // 日志
    private lateinit var tvLog: TextView
    private lateinit var svLog: ScrollView
    /**
     * Produces stamps such as "14:03:07.125" for each log line.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())

    // ========== 生命周期 ==========

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initViews and setupCommandButtons, because both look up
        // views by id.
        setContentView(R.layout.activity_remote_control_test)
        initViews()
        setupCommandButtons()
        // Collection starts only after the views are bound, since the collectors receive this
        // activity.
        observeConnectionState()
        collectWsMessages()

        // If no member is logged in, login is started here; this happens after the collectors are
        // already running.
        val member = MemberInterface.getInstance()
        if (!member.isLoggedIn()) {
            member.login(true)
        }
    }

    /**
     * Shutdown order: stop both collectors, destroy the manager, then cancel the scope along with
     * any remaining children.
     */
    override fun onDestroy() {
        super.onDestroy()
        messageCollectJob?.cancel()
        connectionStateJob?.cancel()
        manager.destroy()
        scope.cancel()
    }

    // ========== 初始化 ==========

    private fun initViews() {
        tvConnectionStatus = findViewById(R.id.tv_connection_status)
        tvEnvInfo = findViewById(R.id.tv_env_info)
        etToken = findViewById(R.id.et_token)

        // 链路选择
        rgLinkType = findViewById(R.id.rg_link_type)
        rbPc = findViewById(R.id.rb_pc)
        rbVps = findViewById(R.id.rb_vps)
        etDeviceId = findViewById(R.id.et_device_id)

        // 显示当前环境
        val envLabel = if (WsUrlBuilder.isPreEnv()) "预发" else "正式"
        // Shows the environment label, the gateway host and the device identifier, for example
        // "环境: 正式 | host | utdid: x".
        tvEnvInfo.text = "环境: $envLabel | ${WsUrlBuilder.getGatewayHost()} | utdid: ${WsUrlBuilder.getDeviceIdentifier()}"

        etAgentId = findViewById(R.id.et_agent_id)
        etConversationId = findViewById(R.id.et_conversation_id)
        etChatInput = findViewById(R.id.et_chat_input)
        tvChatResponse = findViewById(R.id.tv_chat_response)
        tvLog = findViewById(R.id.tv_log)
        svLog = findViewById(R.id.sv_log)

        // 初始化 UI 状态（VPS 模式下禁用设备 ID 输入）
        applyLinkTypeUi(linkType)

        // 链路类型切换
        rgLinkType.setOnCheckedChangeListener { _, checkedId ->
            val newType = if (checkedId == R.id.rb_vps) RcLinkType.VPS else RcLinkType.PC
            // Any checked id other than rb_vps maps to PC.
            onLinkTypeSwitch(newType)
        }

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_connect).setOnClickListener { onConnectClick() }
        findViewById<Button>(R.id.btn_disconnect).setOnClickListener { onDisconnectClick() }
        findViewById<Button>(R.id.btn_auto_setup_chat).setOnClickListener { onAutoSetupChatClick() }
        findViewById<Button>(R.id.btn_send_chat).setOnClickListener { onSendChatClick() }
        // Only the log is cleared; the chat reply text stays.
        findViewById<Button>(R.id.btn_clear_log).setOnClickListener { tvLog.text = "" }
    }

    // ========== 日志输出 ==========

    internal fun appendLog(tag: String, msg: String) {
        // Each call adds one line of the form "[12:00:01.002][WS] text".
        val time = timeFormat.format(Date())
        val line = "[$time][$tag] $msg\n"
        tvLog.append(line)
        // The scroll is posted so that it runs after the appended text has been laid out;
        // otherwise the view would stop short of the last line.
        svLog.post { svLog.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    // ========== 连接状态观察 ==========

    private fun observeConnectionState() {
        // The collector gets this activity as its target, so it can update the UI for each state
        // value.
        connectionStateJob = scope.launch {
            manager.getConnectionState().collect(ConnectionStateCollector(this@RemoteControlTestActivity))
        }
    }

    // ========== 链路类型切换 ==========

    /**
     * 链路类型切换 UI 联动
     *
     * PC 模式：启用设备 ID 输入
     * VPS 模式：禁用设备 ID 输入
     */
    private fun applyLinkTypeUi(type: RcLinkType) {
        // Only the device id field depends on the link type; the other inputs stay enabled in both
        // modes.
        when (type) {
            RcLinkType.PC -> {
                etDeviceId.isEnabled = true
                etDeviceId.hint = "目标设备 ID (设备数据库 ID)"
            }
            RcLinkType.VPS -> {
                etDeviceId.isEnabled = false
                etDeviceId.hint = "VPS 链路无需填写设备 ID"
            }
        }
    }

    /**
     * 处理链路类型切换
     *
     * 切换时重建 manager，并重新订阅连接状态和消息收集以绑定新 manager。
     */
    private fun onLinkTypeSwitch(newType: RcLinkType) {
        // Re-selecting the current type returns early, so the connection is not torn down for
        // nothing.
        if (newType == linkType) return

        linkType = newType
        appendLog("WS", "切换链路类型: ${newType.name}")

        // 取消旧的消息收集和状态观察
        messageCollectJob?.cancel()
        // Both collectors are cancelled before manager.destroy(), so neither one observes a
        // manager that is being torn down.
        connectionStateJob?.cancel()
        // 销毁旧 manager
        manager.destroy()

        // 重建 manager
        manager = RemoteControlManager(newType)

        // 重新绑定 UI 状态
        applyLinkTypeUi(newType)

        // 重新订阅
        observeConnectionState()
        // The new manager does not connect by itself; the user has to press Connect again. The
        // agent and conversation ids in the input fields are kept.
        collectWsMessages()
    }

    // ========== 连接操作 ==========

    private fun onConnectClick() {
        // Both branches only log and start the connection; the outcome arrives through the
        // connection state collector.
        val envLabel = if (WsUrlBuilder.isPreEnv()) "预发" else "正式"
        when (linkType) {
            RcLinkType.PC -> {
                // toLongOrNull plus the positive check rejects input such as "abc", "0" or "-5",
                // while "42" passes as 42.
                val deviceId = etDeviceId.text.toString().trim().toLongOrNull()
                if (deviceId == null || deviceId <= 0) {
                    appendLog("ERROR", "请先填写目标设备 ID（数字）")
                    return
                }
                appendLog("WS", "正在连接 PC ($envLabel): ${WsUrlBuilder.getGatewayHost()} deviceId=$deviceId")
                manager.connectPc(deviceId, null, "remote_control_test", null, null)
            }
            RcLinkType.VPS -> {
                appendLog("WS", "正在连接 VPS ($envLabel): ${WsUrlBuilder.getGatewayHost()}")
                // VPS takes no device id from the user and calls refresh() instead.
                manager.refresh()
            }
        }
    }

    private fun onDisconnectClick() {
        // The "disconnected" log line is written no matter what closeSession does.
        manager.closeSession()
        appendLog("WS", "已断开连接")
    }

    // ========== 收集 WebSocket 消息 ==========

    private fun collectWsMessages() {
        // Each call replaces the previous job reference, so the previous job has to be cancelled
        // first, as onLinkTypeSwitch does.
        messageCollectJob = scope.launch {
            // Stream events drive the UI; every other kind except heartbeats becomes a log line.
            manager.messageFlow().collect(WsMessageCollector(this@RemoteControlTestActivity))
        }
    }

    /**
     * Dispatches on the event method string. Every field is read through a null-safe chain, so a
     * missing payload or key shows as "" (or 0 for timeCost) instead of throwing.
     */
    internal fun handleStreamEvent(event: EventPayload) {
        val payload = event.payload
        when (event.method) {
            "append" -> {
                val content = payload?.getString("content") ?: ""
                // Only "append" changes the reply view; for example, chunks "Hel", "lo" and "
                // world" give the text "Hello world".
                chatResponseBuilder.append(content)
                tvChatResponse.text = chatResponseBuilder.toString()
            }
            "turn.start" -> {
                val turnId = payload?.getString("turnId") ?: ""
                appendLog("EVENT", "[turn.start] turnId=$turnId")
            }
            "turn.end" -> {
                val status = payload?.getString("status") ?: ""
                // fastjson getIntValue returns 0 when the key is absent; the value is printed with
                // an "s" suffix.
                val timeCost = payload?.getIntValue("timeCost") ?: 0
                appendLog("EVENT", "[turn.end] status=$status timeCost=${timeCost}s")
                appendLog("CHAT", "=== 回复完成 ===")
            }
            "tool.result" -> {
                // If toolName is missing, the name key is used instead, and "" if both are
                // missing.
                val toolName = payload?.getString("toolName") ?: payload?.getString("name") ?: ""
                val toolCallId = payload?.getString("toolCallId") ?: ""
                appendLog("EVENT", "[tool.result] $toolName (toolCallId=$toolCallId)")
            }
            "tool.progress" -> {
                val toolName = payload?.getString("toolName") ?: ""
                val status = payload?.getString("status") ?: ""
                appendLog("EVENT", "[tool.progress] $toolName status=$status")
            }
            "system.event" -> {
                appendLog("EVENT", "[system.event] ${payload?.getString("eventName") ?: ""}")
            }
            "message.close" -> {
                appendLog("EVENT", "[message.close] messageId=${payload?.getString("messageId") ?: ""}")
            }
            "retry" -> {
                appendLog("EVENT", "[retry] reason=${payload?.getString("reason") ?: ""}")
            }
            "ask.request" -> {
                val question = payload?.getString("question") ?: ""
                appendLog("EVENT", "[ask.request] $question")
            }
            "ask.timeout" -> {
                appendLog("EVENT", "[ask.timeout] requestId=${payload?.getString("requestId") ?: ""}")
            }
            "title" -> {
                appendLog("EVENT", "[title] ${payload?.getString("title") ?: ""}")
            }
            else -> {
                // Unrecognized methods are logged with their payload JSON cut by
                // LogTextUtils.truncate to 120. A null payload prints as "null".
                appendLog("EVENT", "[${event.method}] ${payload?.toJSONString()?.let { LogTextUtils.truncate(it, 120) }}")
            }
        }
    }

    // ========== 聊天操作 ==========

    /**
     * 一键准备：自动获取第一个 agent 并创建会话
     */
    private fun onAutoSetupChatClick() {
        // Checks run on the click thread before any coroutine starts. For PC, the manager's target
        // device id is set from the input without the numeric check that onConnectClick applies.
        // For VPS, the manager must already report a target device id.
        when (linkType) {
            RcLinkType.PC -> {
                val deviceIdStr = etDeviceId.text.toString().trim()
                if (deviceIdStr.isEmpty()) {
                    appendLog("ERROR", "请先填写目标设备 ID")
                    return
                }
                // 确保 deviceId 已设置
                manager.updateTargetDeviceId(deviceIdStr)
            }
            RcLinkType.VPS -> {
                val vpsId = manager.getTargetDeviceId()
                if (vpsId.isNullOrEmpty()) {
                    appendLog("ERROR", "VPS 未建联，请先点击「连接」")
                    return
                }
            }
        }

        scope.launch {
            appendLog("CHAT", "=== 一键准备开始 ===")

            // Step 1: 获取 agent 列表
            appendLog("CHAT", ">>> agent.list")
            // Asks for page 1 with 20 items in the default locale's language code, such as "zh".
            val agentResult = manager.getAgentList(1, 20, Locale.getDefault().language)
            agentResult.exceptionOrNull()?.let {
                appendLog("ERROR", "获取 agent 失败: ${it.message}")
                return@launch
            }
            val agentResp = agentResult.getOrNull() ?: return@launch
            // Turning result into a JSON string and parsing it back gives a JSONObject whatever
            // its runtime type; a result that is not an object parses to null through runCatching.
            val agentJson = runCatching { JSON.parseObject(JSON.toJSONString(agentResp.data?.result)) }.getOrNull()
            // The expected shape is {"data":[{"id":…,"name":…},…]}; a missing or empty array stops
            // the setup.
            val agents = agentJson?.getJSONArray("data")
            if (agents == null || agents.isEmpty()) {
                appendLog("ERROR", "没有可用 agent")
                return@launch
            }
            // Only the first agent in the list is used; its id is also shown in the agent field.
            val firstAgent = agents.getJSONObject(0)
            val agentId = firstAgent.getString("id") ?: ""
            val agentName = firstAgent.getString("name") ?: ""
            etAgentId.setText(agentId)
            appendLog("CHAT", "选择 agent: $agentName ($agentId)")

            // Step 2: 创建会话
            appendLog("CHAT", ">>> conversation.create")
            // The suffix is the last four digits of the current millisecond time; for example,
            // 123456789 gives "RC测试-6789".
            val title = "RC测试-${System.currentTimeMillis() % 10000}"
            val createResult = manager.createConversation(agentId, title, null, null, null, null)
            createResult.exceptionOrNull()?.let {
                appendLog("ERROR", "创建会话失败: ${it.message}")
                return@launch
            }
            val createResp = createResult.getOrNull() ?: return@launch
            val rawData = JSON.toJSONString(createResp.data?.result)
            // The id is "" when parsing fails or the key is missing; in that case the raw JSON is
            // logged to help diagnose the server response.
            val conversationId = runCatching { JSON.parseObject(rawData) }.getOrNull()?.getString("id") ?: ""
            if (conversationId.isEmpty()) {
                appendLog("ERROR", "会话 ID 为空，原始数据: $rawData")
                return@launch
            }
            // Written to the input field, where onSendChatClick and the conversation commands read
            // it back.
            etConversationId.setText(conversationId)
            appendLog("CHAT", "会话创建成功: $conversationId")

            appendLog("CHAT", "=== 准备完成，可以发送消息 ===")
        }
    }

    /**
     * Checks run in a fixed order: device id, then agent and conversation ids, then content. The
     * first one that fails logs an error and stops.
     */
    private fun onSendChatClick() {
        // 自动获取 deviceId：PC 用输入框，VPS 从 manager 读取
        val deviceIdStr: String
        when (linkType) {
            RcLinkType.PC -> {
                deviceIdStr = etDeviceId.text.toString().trim()
                if (deviceIdStr.isEmpty()) {
                    appendLog("ERROR", "请先设置目标设备 ID")
                    return
                }
            }
            RcLinkType.VPS -> {
                // In VPS mode the device id comes from the manager, so Connect must have set it
                // first.
                deviceIdStr = manager.getTargetDeviceId() ?: ""
                if (deviceIdStr.isEmpty()) {
                    appendLog("ERROR", "VPS 未建联，请先点击「连接」")
                    return
                }
            }
        }

        val agentId = etAgentId.text.toString().trim()
        val conversationId = etConversationId.text.toString().trim()
        val content = etChatInput.text.toString().trim()

        if (agentId.isEmpty() || conversationId.isEmpty()) {
            appendLog("ERROR", "请先点击「一键准备」获取 agentId 和 conversationId")
            return
        }
        if (content.isEmpty()) {
            appendLog("ERROR", "请输入消息内容")
            return
        }

        // The resulting envelope looks like
        // {"type":"chat","targetDeviceId":"42","params":{"conversationId":…,"agentId":…,"question":{"query":…},"source":{"type":"remote_app","platform":"app"}}}.
        val chatObj = JSONObject().apply {
            put("type", "chat")
            put("targetDeviceId", deviceIdStr)
            put("params", JSONObject().apply {
                put("conversationId", conversationId)
                put("agentId", agentId)
                put("question", JSONObject().apply {
                    put("query", content)
                })
                put("source", JSONObject().apply {
                    put("type", "remote_app")
                    put("platform", "app")
                })
            })
        }

        // The reply area is reset before sending, even if the send then fails.
        chatResponseBuilder.clear()
        tvChatResponse.text = ""
        tvChatResponse.hint = "等待 AI 回复..."

        // sendText reports success as a boolean; the input is cleared only when it returns true,
        // so the text can be sent again after a failure.
        val ok = manager.sendText(chatObj.toJSONString())
        if (ok) {
            appendLog("CHAT", ">>> 发送: $content")
            etChatInput.text.clear()
        } else {
            appendLog("ERROR", "发送失败 — WebSocket 未连接")
        }
    }

    // ========== 命令按钮 ==========

    private fun setupCommandButtons() {
        // ===== 设备状态与设置 =====
        addCommandButtons(R.id.fl_device_commands, listOf(
            "device.status" to { manager.getDeviceStatus() },
            "device.settings.get" to { manager.getDeviceSettings() },
            "device.settings.update" to { manager.updateDeviceSettings(mapOf("test" to true)) },
            "device.language.get" to { manager.getDeviceLanguage() },
            "device.language.set" to { manager.setDeviceLanguage("zh") }
        ))

        // ===== Agent =====
        addCommandButtons(R.id.fl_agent_commands, listOf(
            "agent.list" to { manager.getAgentList(1, 20, Locale.getDefault().language) },
            "agent.detail" to {
                // An empty id throws here. executeCommand catches the exception and logs it, so no
                // request is sent.
                requireAgentId()
                val aid = etAgentId.text.toString().trim()
                // Uses the generic sendCommand with an explicit method name rather than a
                // dedicated manager method.
                manager.sendCommand("agent.detail", mapOf("agentId" to aid))
            },
            "agent.state" to {
                requireAgentId()
                val aid = etAgentId.text.toString().trim()
                manager.getAgentState(aid)
            },
            "agent.toggle_working" to {
                requireAgentId()
                val aid = etAgentId.text.toString().trim()
                manager.toggleAgentWorking(aid, true)
            }
        ))

        // ===== 会话与消息 =====
        addCommandButtons(R.id.fl_conversation_commands, listOf(
            "conversation.list" to { manager.getConversationList("dm", 0, 20, null, null, null, null, null, null) },
            "conversation.create" to {
                requireAgentId()
                val aid = etAgentId.text.toString().trim()
                // Same four-digit millisecond suffix as the one-click setup title.
                val title = "测试-${System.currentTimeMillis() % 10000}"
                manager.createConversation(aid, title, null, null, null, null)
            },
            "conversation.active" to { manager.getActiveConversation() },
            "conversation.messages" to {
                requireConversationId()
                val cid = etConversationId.text.toString().trim()
                // Fetches page 1 with 50 items for the conversation in the field.
                manager.getConversationMessages(cid, "direct", 1, 50)
            },
            "conversation.delete" to {
                requireConversationId()
                val cid = etConversationId.text.toString().trim()
                manager.deleteConversation(cid)
            },
            "message.list" to {
                requireConversationId()
                val cid = etConversationId.text.toString().trim()
                manager.getMessageList(cid, 1, 50)
            }
        ))

        // ===== 其他命令 =====
        addCommandButtons(R.id.fl_other_commands, listOf(
            "channel.list" to { manager.getChannelList() },
            "channel.start" to { manager.startChannel("test-channel") },
            "channel.stop" to { manager.stopChannel("test-channel") },
            "plugin.list" to { manager.sendCommand("plugin.list") },
            "agent.pluginBindings.toggle" to {
                // 联调测试：同时携带 pluginBindingVersion 字段
                val params = mapOf("agentId" to etAgentId.text.toString(), "pluginId" to "test-plugin", "enabled" to true, "pluginBindingVersion" to 2)
                // The agentId here is neither trimmed nor checked, so an empty field is sent as
                // "".
                manager.sendCommand("agent.pluginBindings.toggle", params)
            },
            "automation.list" to { manager.getAutomationList() },
            "automation.toggle" to { manager.toggleAutomation("test-auto", true) },
            "automation.run" to { manager.runAutomation("test-auto") },
            "auth.status" to { manager.getAuthStatus() },
            "auth.quota" to { manager.getAuthQuota() },
            "workspace.list" to { manager.getWorkspaceList() },
            "skill.list" to { manager.getSkillList() },
            "model.list" to { manager.getModelList() },
            "sourcing.search_page" to {
                // Fixed test query: keyword "yoga mat", page 2, 20 items.
                manager.sourcingSearchPage("product", "yoga mat", 2, 20)
            },
            "sourcing.find_similar" to {
                // Fixed test ids; the last argument is null.
                manager.sourcingFindSimilar("test-product", "yoga mat", "alibaba", null)
            }
        ))
    }

    /**
     * Throws instead of returning, so the failure leaves the command lambda and reaches
     * executeCommand's IllegalArgumentException handler.
     */
    private fun requireAgentId() {
        if (etAgentId.text.toString().trim().isEmpty()) {
            throw IllegalArgumentException("请先填写 agentId")
        }
    }

    private fun requireConversationId() {
        if (etConversationId.text.toString().trim().isEmpty()) {
            throw IllegalArgumentException("请先填写 conversationId")
        }
    }

    /**
     * Adds one Button per (label, action) pair to the FlowLayout with the given id, in list order.
     */
    private fun addCommandButtons(containerId: Int, commands: List<Pair<String, suspend () -> Result<RemoteCommandResponse>>>) {
        val container = findViewById<FlowLayout>(containerId)
        commands.forEach { (label, action) ->
            Button(this).apply {
                text = label
                textSize = 11f
                isAllCaps = false
                // Padding is in raw pixels, while the height below is converted from dp; at a
                // density of 2.75, 32dp becomes 88px.
                setPadding(24, 0, 24, 0)
                // Both the TextView minWidth and the View minimumWidth are set to zero so the
                // button can shrink to its label.
                minWidth = 0
                minimumWidth = 0
                layoutParams = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    (32 * resources.displayMetrics.density).toInt(),
                )
                // Every click goes through executeCommand, so all preset commands share its device
                // checks and logging.
                setOnClickListener { executeCommand(label, action) }
            }.also { container.addView(it) }
        }
    }

    /**
     * Checks the link first, synchronously. For PC, the manager's target device id is set from the
     * field before every command, so changing the field affects the next command. The action then
     * runs in a coroutine.
     */
    private fun executeCommand(label: String, action: suspend () -> Result<RemoteCommandResponse>) {
        // PC 用输入框设置 targetDeviceId，VPS 需已建联
        when (linkType) {
            RcLinkType.PC -> {
                val deviceIdStr = etDeviceId.text.toString().trim()
                if (deviceIdStr.isEmpty()) {
                    appendLog("ERROR", "请先填写目标设备 ID")
                    return
                }
                manager.updateTargetDeviceId(deviceIdStr)
            }
            RcLinkType.VPS -> {
                val vpsId = manager.getTargetDeviceId()
                if (vpsId.isNullOrEmpty()) {
                    appendLog("ERROR", "VPS 未建联，请先点击「连接」")
                    return
                }
            }
        }

        scope.launch {
            appendLog("CMD", ">>> $label")
            try {
                // The action runs on Main inside the scope; a failed Result and a thrown exception
                // are logged separately.
                val result = action()
                result.onSuccess { resp ->
                    val dataJson = JSON.toJSONString(resp, true)
                    appendLog("CMD", "<<< $label OK:\n$dataJson")
                }.onFailure { e ->
                    appendLog("ERROR", "<<< $label FAIL: ${e.message}")
                }
            } catch (e: IllegalArgumentException) {
                // This catches the require checks' exceptions, logged without the "异常" label; any
                // other exception falls through to the next handler.
                appendLog("ERROR", "<<< $label: ${e.message}")
            } catch (e: Exception) {
                appendLog("ERROR", "<<< $label 异常: ${e.message}")
            }
        }
    }
}

/*
 * Turns one finished or running tool step into the chat items shown for it. buildToolMessages
 * resolves the tool name and arguments, then picks a parser by tool name. Each parser reads
 * loosely typed argument maps, often trying camelCase keys before snake_case ones. The result text
 * is either kept as it is or read as JSON for the task and session-recall tools. Image URLs from
 * the result's ext map become a second item. The shared helpers at the end (getFirstLong,
 * getTimestamp, normalizeTimestampMillis, getOptionalString) coerce numbers, timestamps and
 * optional JSON strings for the parsers above them.
 */
package unnamed

import com.galnetra.work.aichat.components.tools.task.TaskCardItem
import com.galnetra.work.aichat.components.tools.task.TaskStatus
import com.galnetra.work.aichat.model.ToolBlockStep
import com.galnetra.work.sdk.aichat.model.ToolProgressEntry
import com.galnetra.work.sdk.aichat.store.RequestStore
import com.alibaba.fastjson.JSON
import org.json.JSONObject

/**
 * Parses tool execution steps into UI ChatItem2 list.
 */
object ToolMessageParser {

    /**
     * Tool names whose card is replaced by an empty GenericToolItem when output is isolated in
     * aggregated mode, so their result JSON is never parsed.
     */
    val TASK_TOOL_NAMES = setOf("task_create", "task_update", "task_get", "task_list")
    /**
     * Tools whose attached images are flagged isAiGenerated by parseImageAttachments; images from
     * any other tool are shown unflagged.
     */
    val IMAGE_TOOL_NAMES = setOf("image_generate", "image_edit")

    /**
     * Build a list of ToolMessages using ToolCallDescriptor for normalization.
     */
    fun buildToolMessages(
        step: ToolBlockStep.Tool,
        progressEntries: List<ToolProgressEntry>? = null,
        toolStartedAt: Long = 0,
        aggregated: Boolean = false
    ): List<ChatItem2> {
        // The name and arguments come from the resolver rather than straight from step, and every
        // parser below reads only these resolved arguments.
        val descriptor = ToolCallResolver.of(step)
        val toolName = descriptor.name
        val args = descriptor.arguments
        // Isolation needs both conditions: the step is shown in aggregated form, and
        // ToolNameFilter accepts the tool. Outside aggregated mode nothing is ever isolated.
        val shouldIsolateOutput = aggregated && ToolNameFilter.isAllowedTool(toolName)
        // When isolating, the result text is blanked unless getRestrictionNavUrl returns true for
        // the tool. A missing result (step.result null, e.g. a still-running tool) also yields an
        // empty string, so parsers never see null content.
        val resultContent = if (shouldIsolateOutput && !ToolRestrictionPolicy.getRestrictionNavUrl(toolName)) {
            ""
        } else {
            step.result?.content ?: ""
        }

        val messages = mutableListOf<ChatItem2>()
        // In isolated mode, task tools skip parseTask and parseTaskList and get a placeholder item
        // with empty content, shown under the tool name itself.
        val mainMessage = if (shouldIsolateOutput && toolName in TASK_TOOL_NAMES) {
            GenericToolItem(
                toolName = toolName,
                content = "",
                displayName = toolName
            )
        } else {
            // Unrecognized names fall through to createGenericMessage. parseTask, parseTaskList
            // and buildAskResult can return null, which is why mainMessage is nullable.
            when (toolName) {
                "glob" -> parseGlob(args, resultContent)
                "grep" -> parseGrep(args, resultContent)
                "read" -> parseRead(args, resultContent)
                "web_fetch" -> parseWebFetch(args, resultContent)
                "web_search" -> parseWebSearch(args, resultContent)
                "list" -> parseDirectoryList(resultContent)
                "see_image" -> parseSeeImage(args, resultContent)
                "bash", "exec" -> parseCommand(args, resultContent)
                "process" -> parseProcess(args, resultContent)
                "edit" -> parseEdit(args, resultContent)
                "write" -> parseWrite(args, resultContent)
                "sessions_send", "sessions_spawn" -> parseSessionSpawn(toolName, args, resultContent, progressEntries, step.finished)
                "memory_search" -> parseMemorySearch(args, resultContent)
                "memory_dream" -> parseMemoryDream(args, resultContent)
                "memory_get" -> parseMemoryGet(args, resultContent)
                "task_get", "task_create", "task_update" -> parseTask(toolName, resultContent)
                "task_list" -> parseTaskList(resultContent)
                "" -> buildAskResult(args, resultContent, step.call.id, toolStartedAt)
                "get_weather" -> parseWeather(args, resultContent)
                "get_location" -> LocationItem(result = resultContent)
                "get_time" -> TimeItem(resultContent = resultContent)
                "create_agent" -> parseAgentCreation(args, resultContent)
                "product_supplier_search" -> parseProductSearch(args, resultContent)
                "" -> parseKeywordAction(args, resultContent)
                "image_generate" -> parseImageGenerate(args, resultContent)
                "image_edit" -> parseImageEdit(args, resultContent)
                "reflection", "compaction", "max_turns_reached", "memory_flush" -> BlockedToolItem(
                    toolName = toolName,
                    arguments = args,
                    isFinished = step.result != null
                )
                "cron" -> parseCron(args, resultContent)
                "skill", "skill_tool", "install_skill" -> parseSkillInstall(args, resultContent)
                "session_recall" -> parseSessionRecall(args, resultContent)
                else -> createGenericMessage(toolName, args, resultContent)
            }
        }

        // A null main item is simply left out, so the returned list can hold only the image item
        // or be empty.
        if (mainMessage != null) {
            messages.add(mainMessage)
        }

        // Image attachments
        parseImageAttachments(step.result?.ext, toolName)?.let { messages.add(it) }

        // Order is fixed: the main item first, then the image list item if one was built.
        return messages
    }

    /**
     * "pattern" takes precedence over "fileName"; if neither is present the name is empty.
     */
    fun parseGlob(args: Map<String, Any?>, resultContent: String): FileGlobItem {
        return FileGlobItem(
            fileName = args["pattern"]?.toString() ?: args["fileName"]?.toString() ?: "",
            content = resultContent
        )
    }

    fun parseGrep(args: Map<String, Any?>, resultContent: String): FileGrepItem {
        return FileGrepItem(
            filePath = args["path"]?.toString() ?: "",
            pattern = args["pattern"]?.toString() ?: "",
            content = resultContent
        )
    }

    /**
     * The file path is placed in toolName, so the generic card's title shows the path instead of
     * the word read.
     */
    fun parseRead(args: Map<String, Any?>, resultContent: String): GenericToolItem {
        val filePath = args["file_path"]?.toString() ?: args["filePath"]?.toString() ?: ""
        return GenericToolItem(
            toolName = filePath,
            content = resultContent
        )
    }

    fun parseWebFetch(args: Map<String, Any?>, resultContent: String): WebFetchItem {
        // A "urls" list wins and keeps only its String entries. If "urls" is absent or not a list,
        // a single "url" value is used, and with neither the list is empty.
        val urls = when (val u = args["urls"]) {
            is List<*> -> u.filterIsInstance<String>()
            else -> {
                val single = args["url"]?.toString()
                if (single != null) listOf(single) else emptyList()
            }
        }
        return WebFetchItem(
            urls = urls,
            content = resultContent
        )
    }

    fun parseWebSearch(args: Map<String, Any?>, resultContent: String): WebSearchItem {
        return WebSearchItem(
            query = args["query"]?.toString() ?: "",
            resultContent = resultContent
        )
    }

    fun parseDirectoryList(resultContent: String): FileListItem {
        // Counts are scraped from free text, e.g. "3 files, 2 directories" gives 3 and 2.
        // "director" matches both directory and directories, and case is ignored.
        val fileCountRegex = Regex("""(\d+)\s*files?""", RegexOption.IGNORE_CASE)
        val dirCountRegex = Regex("""(\d+)\s*director""", RegexOption.IGNORE_CASE)

        // Only the first match counts; no match or a number too large for Int gives 0.
        val fileCount = fileCountRegex.find(resultContent)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val directoryCount = dirCountRegex.find(resultContent)?.groupValues?.get(1)?.toIntOrNull() ?: 0

        return FileListItem(
            fileCount = fileCount,
            dirCount = directoryCount,
            content = resultContent
        )
    }

    fun parseWrite(args: Map<String, Any?>, resultContent: String): FileWriteItem {
        return FileWriteItem(
            filePath = args["file_path"]?.toString() ?: args["filePath"]?.toString() ?: "",
            content = resultContent
        )
    }

    /**
     * Path lookup tries file_path, filePath, then path, and shows "unknown" when all three are
     * missing.
     */
    fun parseEdit(args: Map<String, Any?>, resultContent: String): FileEditItem {
        return FileEditItem(
            filePath = args["file_path"]?.toString() ?: args["filePath"]?.toString() ?: args["path"]?.toString() ?: "unknown",
            oldString = args["old_string"]?.toString() ?: "",
            newString = args["new_string"]?.toString() ?: ""
        )
    }

    /**
     * Used for both bash and exec, so both tools render the same command card.
     */
    fun parseCommand(args: Map<String, Any?>, resultContent: String): BashItem {
        return BashItem(
            command = args["command"]?.toString() ?: "",
            description = args["description"]?.toString() ?: "",
            result = resultContent
        )
    }

    /**
     * processId is read only under its camelCase key.
     */
    fun parseProcess(args: Map<String, Any?>, resultContent: String): ProcessItem {
        return ProcessItem(
            action = args["action"]?.toString() ?: "",
            processId = args["processId"]?.toString() ?: "",
            result = resultContent
        )
    }

    /**
     * Returns null when ext is null or its "imageUrls" value is not a list. Entries are trimmed
     * first, so a URL with leading spaces still passes the "http" prefix check, which accepts
     * https too.
     */
    fun parseImageAttachments(ext: com.alibaba.fastjson.JSONObject?, toolName: String): ImageListItem? {
        val imageUrlsRaw = ext?.get("imageUrls") as? List<*> ?: return null
        val imageUrls = imageUrlsRaw
            .filterIsInstance<String>()
            .map(String::trim)
            .filter { it.startsWith("http") }
        // A list that is present but has no usable URL still yields no item rather than an empty
        // gallery.
        if (imageUrls.isEmpty()) return null
        return ImageListItem(
            imageUrls = imageUrls,
            isAiGenerated = IMAGE_TOOL_NAMES.contains(toolName)
        )
    }

    /**
     * Returns either a connector authorization card, a question card, or null when there is
     * nothing to show.
     */
    fun buildAskResult(
        args: Map<String, Any?>,
        resultContent: String,
        toolCallId: String,
        toolStartedAt: Long
    ): ChatItem2? {
        // Check for connector auth
        val connectorAuth = parseConnectorAuth(args.get("hostAction"))
        // The auth card applies only while the result is empty; once the tool has answered, the
        // same arguments fall through to the question card.
        if (connectorAuth != null && resultContent.isEmpty()) {
            // Request id lookup order: requestId, request_id (blank values skipped), then the id
            // RequestStore maps to this tool call, then empty.
            val requestId = args["requestId"]?.toString()?.takeIf { it.isNotBlank() }
                ?: args["request_id"]?.toString()?.takeIf { it.isNotBlank() }
                ?: RequestStore.findRequestIdByToolCall(toolCallId)
                ?: ""
            // With no request id, the tool call id serves as the dismiss key. If KeyRegistry
            // already holds the key, the card is suppressed by returning null.
            val dismissKey = requestId.ifEmpty { toolCallId }
            if (KeyRegistry.containsKey(dismissKey)) return null
            return connectorAuth.copy(requestId = requestId, dismissKey = dismissKey)
        }
        // Build question request
        val questionRequest = parseQuestionRequest(
            args = args,
            resultContent = resultContent,
            toolCallId = toolCallId,
            toolStartedAt = toolStartedAt
        )
        // A question card is returned if any of these is present: a result, a request id,
        // questions, a question, quick replies, fields, palettes, or video settings. A step with
        // none of these shows nothing.
        if (
            resultContent.isNotEmpty() ||
            questionRequest.requestId.isNotEmpty() ||
            questionRequest.questions.isNotEmpty() ||
            questionRequest.question.isNotEmpty() ||
            questionRequest.quickReplies.isNotEmpty() ||
            questionRequest.fields.isNotEmpty() ||
            questionRequest.palettes.isNotEmpty() ||
            questionRequest.videoGenerate != null
        ) {
            return questionRequest
        }
        return null
    }

    /**
     * Returns null unless the raw value is a map with kind "connector_auth" and a non-blank
     * connector id under either key spelling.
     */
    fun parseConnectorAuth(raw: Any?): ConnectorAuthItem? {
        val map = raw as? Map<*, *> ?: return null
        if (map["kind"]?.toString() != "connector_auth") return null
        val connectorId = (map["connectorId"] ?: map["connector_id"])?.toString()?.takeIf { it.isNotBlank() } ?: return null
        // The display name falls back to the connector id, so titles and messages always have a
        // name to show.
        val displayName = (map["connectorDisplayName"] ?: map["connector_display_name"])?.toString()?.takeIf { it.isNotBlank() } ?: connectorId
        val reason = map["reason"]?.toString()
        val source = map["source"]?.toString()
        val modalVariant = (map["modalVariant"] ?: map["modal_variant"])?.toString()
        val usesTargetAccount = connectorId.equals("", ignoreCase = true)
        val isAlibaba = connectorId.equals("alibaba", ignoreCase = true) ||
                modalVariant.equals("alibaba", ignoreCase = true)
        // Only a String value counts; it is trimmed, and a blank value becomes null.
        val targetAccountId = ((map["targetAccountId"] ?: map["target_account_id"]) as? String)?.trim()?.takeIf { it.isNotEmpty() }
        // The target account counts as failed if any target account id is present, or if reason is
        // one of the two listed values.
        val targetFailed = targetAccountId != null ||
            reason == "ali1688_reconnect_required" ||
            reason == "target_account_unavailable"
        // With usesTargetAccount, reauthorization follows targetFailed. Otherwise it depends only
        // on a no-permission reason or source.
        val isReconnect = if (usesTargetAccount) {
            targetFailed
        } else {
            reason == "alibaba_no_permission" || source == "mcp_no_permission"
        }
        // The prefix is added to the title only for reauthorization, e.g. a title of prefix + name
        // + "?".
        val reconnectPrefix = if (isReconnect) "是否重新授权 " else ""
        // A non-blank message from the map is used as given. Otherwise one of three built-in texts
        // is chosen by whether the card uses a target account and whether it asks to reauthorize.
        val message = map["message"]?.toString()?.takeIf { it.isNotBlank() } ?: when {
            usesTargetAccount && isReconnect -> "$displayName 应用授权已失效，请重新授权。"
            isReconnect -> "$displayName 应用当前授权账号非阿里巴巴国际站卖家身份，请切换账号重新授权。"
            else -> "$displayName 应用处于未授权状态，请先完成授权。"
        }
        // targetAccountId is passed on only when usesTargetAccount; in every other case it is null
        // even if the map held one.
        return ConnectorAuthItem(
            connectorId = connectorId,
            connectorDisplayName = displayName,
            title = "$reconnectPrefix$displayName?",
            message = message,
            reauthorize = isReconnect,
            isAlibaba = isAlibaba,
            targetAccountId = if (usesTargetAccount) targetAccountId else null
        )
    }

    fun parseQuestionRequest(
        args: Map<String, Any?>,
        resultContent: String,
        toolCallId: String = "",
        toolStartedAt: Long = 0
    ): AskUserItem {
        val mode = args["mode"]?.toString() ?: ""
        val question = args["question"]?.toString() ?: ""
        val noteType = args["placeholder"]?.toString() ?: ""
        // allowSkip defaults to true, and only real Boolean values override it; a string "false"
        // is ignored.
        val allowSkip = (args["allowSkip"] as? Boolean) ?: (args["allow_skip"] as? Boolean) ?: true
        // Quick replies come from either key spelling, with null and blank entries dropped.
        val quickReplies = (args["quickReplies"] as? List<*> ?: args["quick_replies"] as? List<*>)?.mapNotNull { it?.toString()?.takeIf { s -> s.isNotBlank() } } ?: emptyList()
        var requestId = args["requestId"]?.toString() ?: args["request_id"]?.toString() ?: ""
        // getTimestamp returns milliseconds, so a seconds value such as 1_234_567_890 becomes
        // 1_234_567_890_000.
        var requestedAt = getTimestamp(args, "requestedAt", "requested_at", "", "timestamp") ?: 0L
        var countdownSeconds = getFirstLong(args, "countdownSeconds", "countdown_seconds")?.toInt()

        // The RequestStore lookup runs only when the args carry no id and a tool call id was
        // given.
        if (requestId.isEmpty() && toolCallId.isNotEmpty()) {
            requestId = RequestStore.findRequestIdByToolCall(toolCallId) ?: ""
        }
        // The fallback is a millisecond timeout using integer division, e.g. 90000 gives 90
        // seconds and 1500 gives 1. With neither key present it defaults to 300 seconds.
        if (countdownSeconds == null) {
            countdownSeconds = getFirstLong(args, "timeoutMs", "timeout_ms")?.let { (it / 1000).toInt() } ?: 300
        }
        // requestedAt falls back first to the tool start time, then to the current clock, so it is
        // always positive.
        if (requestedAt <= 0) requestedAt = normalizeTimestampMillis(toolStartedAt)
        if (requestedAt <= 0) requestedAt = System.currentTimeMillis()

        // Non-map entries are dropped. In each question, "recommended" is accepted as a number or
        // a numeric string, and anything else becomes null. Per-question allowSkip defaults to
        // true and multiSelect to false.
        val questions = (args["questions"] as? List<*>)?.filterIsInstance<Map<*, *>>()?.map { q ->
            AskUserQuestion(
                question = q["question"]?.toString() ?: "",
                header = q["header"]?.toString() ?: "",
                options = (q["options"] as? List<*>)?.filterIsInstance<Map<*, *>>()?.map { o ->
                    AskUserOption(label = o["label"]?.toString() ?: "", description = o["description"]?.toString() ?: "")
                } ?: emptyList(),
                multiSelect = (q["multiSelect"] as? Boolean) ?: (q["multi_select"] as? Boolean) ?: false,
                allowSkip = (q["allowSkip"] as? Boolean) ?: (q["allow_skip"] as? Boolean) ?: true,
                recommended = when (val r = q["recommended"]) {
                    is Number -> r.toInt()
                    is String -> r.toIntOrNull()
                    else -> null
                }
            )
        } ?: emptyList()

        // A field is dropped when its id lookup is missing or empty, so every field that is kept
        // has a non-empty id.
        val fields = (args["fields"] as? List<*>)?.filterIsInstance<Map<*, *>>()?.mapNotNull { f ->
            val id = f[""]?.toString() ?: return@mapNotNull null
            if (id.isEmpty()) return@mapNotNull null
            RequestStore.AskUserField(
                id = id,
                label = f["label"]?.toString() ?: "",
                placeholder = f["placeholder"]?.toString(),
                icon = f["icon"]?.toString()
            )
        } ?: emptyList()

        // Palettes follow the same id rule as fields. Colors are stringified and null entries
        // removed.
        val palettes = (args["palettes"] as? List<*>)?.filterIsInstance<Map<*, *>>()?.mapNotNull { p ->
            val id = p[""]?.toString() ?: return@mapNotNull null
            if (id.isEmpty()) return@mapNotNull null
            RequestStore.AskUserPalette(
                id = id,
                label = p["label"]?.toString() ?: "",
                colors = (p["colors"] as? List<*>)?.mapNotNull { c -> c?.toString() } ?: emptyList()
            )
        } ?: emptyList()

        val defaults = args["defaults"] as? Map<*, *>
        val estimated = args["estimated"] as? Map<*, *>
        // The video settings block exists only when "defaults" or "estimated" is a map. Defaults
        // are serialized back to a JSON string with fastjson, and credit values must be numbers to
        // be kept.
        val videoGenerate = if (defaults != null || estimated != null) {
            RequestStore.AskUserVideoGenerate(
                defaultsJson = defaults?.let { JSON.toJSONString(it) },
                lockedFields = (args["lockedFields"] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList(),
                estimatedCredits = (estimated?.get("credits") as? Number)?.toInt(),
                remainingCredits = (args["remainingCredits"] as? Number)?.toInt()
            )
        } else null

        return AskUserItem(
            mode = mode,
            question = question,
            placeholder = noteType,
            questions = questions,
            fields = fields,
            palettes = palettes,
            videoGenerate = videoGenerate,
            allowSkip = allowSkip,
            quickReplies = quickReplies,
            requestId = requestId,
            requestedAt = requestedAt,
            countdownSeconds = countdownSeconds,
            result = resultContent
        )
    }

    fun parseProductSearch(args: Map<String, Any?>, resultContent: String): ProductSupplierItem {
        return ProductSupplierItem(
            query = args["query"]?.toString() ?: "",
            intentType = args["intent_type"]?.toString() ?: "",
            result = resultContent
        )
    }

    fun parseKeywordAction(args: Map<String, Any?>, resultContent: String): KeywordActionItem {
        return KeywordActionItem(
            action = args["action"]?.toString() ?: "",
            name = args["name"]?.toString() ?: "",
            keyword = args["keyword"]?.toString() ?: "",
            resultContent = resultContent
        )
    }

    fun parseImageGenerate(args: Map<String, Any?>, resultContent: String): ImageGenerateItem {
        return ImageGenerateItem(
            prompt = args["prompt"]?.toString() ?: "",
            aspectRatio = args["aspect_ratio"]?.toString() ?: "",
            resultContent = resultContent
        )
    }

    fun parseImageEdit(args: Map<String, Any?>, resultContent: String): ImageEditItem {
        return ImageEditItem(
            prompt = args["prompt"]?.toString() ?: "",
            result = resultContent
        )
    }

    fun parseCron(args: Map<String, Any?>, resultContent: String): CronItem {
        return CronItem(
            action = args["action"]?.toString() ?: "",
            name = args["name"]?.toString() ?: "",
            result = resultContent
        )
    }

    /**
     * Snake_case keys are checked before camelCase ones for both ids.
     */
    fun parseSkillInstall(args: Map<String, Any?>, resultContent: String): SkillItem {
        return SkillItem(
            action = args["action"]?.toString() ?: "",
            pluginId = args["plugin_id"]?.toString() ?: args["pluginId"]?.toString() ?: "",
            skillId = args["skill_id"]?.toString() ?: args["skillId"]?.toString() ?: "",
            result = resultContent
        )
    }

    fun parseSessionRecall(args: Map<String, Any?>, resultContent: String): SessionRecallItem {
        // Non-map entries in recallItems are skipped, and missing fields become empty strings.
        val recallEntries = (args["recallItems"] as? List<*>)?.filterIsInstance<Map<*, *>>()?.map { item ->
            RecallEntry(
                role = item["role"]?.toString() ?: "",
                date = item["date"]?.toString() ?: "",
                preview = item["preview"]?.toString() ?: ""
            )
        } ?: emptyList()
        // The count is the number of entries when there are any. Otherwise it is read from the
        // result JSON, e.g. {"count":4} gives 4, and unparseable text gives 0.
        val count = if (recallEntries.isNotEmpty()) recallEntries.size
        else runCatching { JSONObject(resultContent).optInt("count", 0) }.getOrDefault(0)
        return SessionRecallItem(recallEntries = recallEntries, count = count, result = resultContent)
    }

    /**
     * A missing name shows as "custom-agent".
     */
    fun parseAgentCreation(args: Map<String, Any?>, resultContent: String): CreateAgentItem {
        return CreateAgentItem(
            role = args["role"]?.toString() ?: "",
            agentName = args["name"]?.toString() ?: "custom-agent",
            task = args["task"]?.toString() ?: "",
            result = resultContent
        )
    }

    fun parseSeeImage(args: Map<String, Any?>, resultContent: String): SeeImageItem {
        // Only String entries of image_paths are kept; a missing or non-list value gives an empty
        // list.
        val paths = (args["image_paths"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
        return SeeImageItem(imagePaths = paths, result = resultContent)
    }

    fun parseSessionSpawn(
        toolName: String,
        args: Map<String, Any?>,
        resultContent: String,
        progressEntries: List<ToolProgressEntry>?,
        finished: Boolean
    ): SessionsSpawnItem {
        // agent_id is preferred over type. Null progress entries become an empty list, and
        // finished is passed through from the step.
        return SessionsSpawnItem(
            toolName = toolName,
            label = args["label"]?.toString() ?: "",
            subAgentType = (args["agent_id"] ?: args["type"])?.toString() ?: "",
            task = args["task"]?.toString() ?: "",
            result = resultContent,
            progressEntries = progressEntries ?: emptyList(),
            finished = finished
        )
    }

    fun parseWeather(args: Map<String, Any?>, resultContent: String): WeatherItem {
        return WeatherItem(
            city = args["city"]?.toString() ?: "",
            date = args["date"]?.toString() ?: "",
            resultContent = resultContent
        )
    }

    fun createGenericMessage(
        toolName: String,
        args: Map<String, Any?>,
        resultContent: String
    ): GenericToolItem {
        return GenericToolItem(
            toolName = toolName,
            content = resultContent
        )
    }

    fun parseMemorySearch(args: Map<String, Any?>, resultContent: String): MemorySearchItem {
        return MemorySearchItem(
            query = args["query"]?.toString() ?: "",
            result = resultContent
        )
    }

    fun parseMemoryGet(args: Map<String, Any?>, resultContent: String): MemoryGetItem {
        return MemoryGetItem(
            path = args["path"]?.toString() ?: "",
            result = resultContent
        )
    }

    fun parseMemoryDream(args: Map<String, Any?>, resultContent: String): MemoryDreamItem {
        // sessions_reviewed must be a number. files_consolidated is reported only as the size of
        // its list, and both default to 0.
        val sessionsReviewed = (args["sessions_reviewed"] as? Number)?.toInt() ?: 0
        val filesConsolidated = (args["files_consolidated"] as? List<*>)?.size ?: 0
        return MemoryDreamItem(
            sessionsReviewed = sessionsReviewed,
            filesConsolidated = filesConsolidated,
            resultContent = resultContent
        )
    }

    /**
     * Any parse failure or missing "task" object returns null, so the tool step shows no card.
     */
    fun parseTask(toolName: String, resultContent: String): ChatItem2? {
        return try {
            val json = JSONObject(resultContent)
            val taskObj = json.optJSONObject("task") ?: return null
            val task = parseTaskObject(taskObj)
            // The message is null when the key is absent or JSON null, rather than an empty
            // string.
            val message = json.getOptionalString("message")
            TaskCardItem(
                task = task,
                toolName = toolName,
                message = message
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A missing "tasks" array returns null. An exception while reading any element, such as a
     * non-object entry, discards the whole list.
     */
    fun parseTaskList(resultContent: String): ChatItem2? {
        return try {
            val json = JSONObject(resultContent)
            val tasksArr = json.optJSONArray("tasks") ?: return null
            val summaryObj = json.optJSONObject("summary")

            val tasks = mutableListOf<TaskFile>()
            for (i in 0 until tasksArr.length()) {
                tasks.add(parseTaskObject(tasksArr.getJSONObject(i)))
            }
            // A server summary is used when present, with total defaulting to the parsed task
            // count. Without one, counts are computed, e.g. tasks pending, pending and completed
            // give total 3, pending 2, in progress 0, completed 1.
            val summary = if (summaryObj != null) {
                TaskSummary(
                    total = summaryObj.optInt("total", tasks.size),
                    pending = summaryObj.optInt("pending", 0),
                    inProgress = summaryObj.optInt("in_progress", 0),
                    completed = summaryObj.optInt("completed", 0)
                )
            } else {
                TaskSummary(
                    total = tasks.size,
                    pending = tasks.count { it.status == TaskStatus.PENDING },
                    inProgress = tasks.count { it.status == TaskStatus.IN_PROGRESS },
                    completed = tasks.count { it.status == TaskStatus.COMPLETED }
                )
            }
            TaskListItem(
                tasks = tasks,
                summary = summary,
                message = json.getOptionalString("message")
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * blockedBy and blocks are read only when present as arrays. The status defaults to "pending"
     * before TaskStatus.fromValue maps it.
     */
    fun parseTaskObject(taskObj: JSONObject): TaskFile {
        val blockedByArr = taskObj.optJSONArray("blockedBy")
        val blockedBy = if (blockedByArr != null) {
            (0 until blockedByArr.length()).map { blockedByArr.getString(it) }
        } else emptyList()
        val blocksArr = taskObj.optJSONArray("blocks")
        val blocks = if (blocksArr != null) {
            (0 until blocksArr.length()).map { blocksArr.getString(it) }
        } else emptyList()
        return TaskFile(
            id = taskObj.optString("", ""),
            subject = taskObj.optString("subject", ""),
            description = taskObj.optString("description", ""),
            activeForm = taskObj.getOptionalString("activeForm"),
            status = TaskStatus.fromValue(taskObj.optString("status", "pending")),
            blocks = blocks,
            blockedBy = blockedBy,
            owner = taskObj.getOptionalString("owner")
        )
    }

    /**
     * Absent keys and explicit JSON nulls both give null; any other value is returned through
     * optString, which converts numbers and booleans to text.
     */
    fun JSONObject.getOptionalString(key: String): String? {
        return if (has(key) && !isNull(key)) optString(key) else null
    }

    /**
     * Takes the first key whose value can be read as a Long, then normalizes it to milliseconds;
     * returns null when no key yields a number.
     */
    fun getTimestamp(
        args: Map<String, Any?>,
        vararg keys: String
    ): Long? {
        val rawValue = getFirstLong(args, *keys) ?: return null
        return normalizeTimestampMillis(rawValue)
    }

    // Values below 10^10 are taken as seconds and converted to milliseconds
    fun normalizeTimestampMillis(value: Long): Long {
        // Zero and negative values map to 0, which callers treat as "no timestamp".
        if (value <= 0L) {
            return 0L
        }
        return if (value < 10_000_000_000L) {
            value * 1000L
        } else {
            value
        }
    }

    fun getFirstLong(
        args: Map<String, Any?>,
        vararg keys: String
    ): Long? {
        // Keys are tried in order. A key holding a non-numeric string is skipped, and the next key
        // is tried. Fractional numbers are truncated by toLong, e.g. 12.9 gives 12.
        for (key in keys) {
            val value = args[key]
            val parsed = when (value) {
                is Number -> value.toLong()
                is String -> value.toLongOrNull()
                else -> null
            }
            if (parsed != null) {
                return parsed
            }
        }
        return null
    }
}

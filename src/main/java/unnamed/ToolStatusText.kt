/*
 * Turns a tool key and a running-or-finished flag into a one-line status string in the device's
 * current UI language, or returns null when no text applies. A fixed table maps each key to four
 * strings: Simplified Chinese and English, each in a running and a finished form. Keys ending in
 * _with_value hold templates with a {value} placeholder. getLocalizedStatus reads the first
 * configured locale and rejects every language except zh and en, then picks the table entry,
 * preferring the _with_value variant when a value is passed. It then chooses the string by
 * language and state, converts it to Traditional script for Traditional Chinese locales, and
 * finally fills in the placeholder or rejects text that still contains one. The table is
 * read-only, and the only other shared object is the transliterator, which is built on the first
 * Traditional Chinese request.
 */
package unnamed

import android.content.Context
import android.icu.text.Transliterator
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.os.ConfigurationCompat
import java.util.Locale

/**
 * Localized status text for tool cards.
 * Maps tool_name → (zh_running, zh_done, en_running, en_done).
 * Languages other than zh/en get no text here (null).
 */
object ToolStatusText {

    /**
     * The annotation tells lint that code touching this object must run on API 29 or higher.
     * getLocalizedStatus meets this by checking SDK_INT before the only access at 632. Any new use
     * elsewhere needs the same guard.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private object TraditionalConverter {
        /**
         * The transliterator is resolved from the ICU ID "Simplified-Traditional" when the
         * enclosing object is first initialised. That happens inside a getLocalizedStatus call,
         * not at app start. ICU's getInstance throws IllegalArgumentException for an ID it cannot
         * resolve, so a change to this string would surface as an exception on the first
         * Traditional Chinese lookup.
         */
        val transliterator = Transliterator.getInstance("Simplified-Traditional")
    }

    /**
     * Holds one table entry as four complete strings. Being a data class, two Copy values with the
     * same four strings compare equal, which is the case for the several keys in the table that
     * share identical wording. Templates may contain the literal {value} placeholder in any of the
     * four strings, or in none of them.
     */
    data class Copy(
        val zhRunning: String,
        val zhDone: String,
        val enRunning: String,
        val enDone: String,
    ) {
        /**
         * Returns zhRunning unchanged. getLocalizedStatus reads the Simplified running text
         * through this accessor rather than the constructor property.
         */
        val zhRunningText: String get() = zhRunning
        /**
         * Returns zhDone unchanged. It is read when finished is true and the locale language is
         * zh, before any Traditional conversion.
         */
        val zhDoneText: String get() = zhDone
        /**
         * Returns enRunning unchanged. It is read for any en locale when finished is false,
         * whatever the region.
         */
        val enRunningText: String get() = enRunning
        /**
         * Returns enDone unchanged. It is the only English string used once a tool has finished.
         */
        val enDoneText: String get() = enDone
    }

    /**
     * This is the lookup table behind getLocalizedStatus, built once when the object initialises.
     * Keys are matched exactly and are case-sensitive, so "Read" finds nothing. Kotlin's mapOf
     * keeps only the last entry for a repeated key, so each key must appear once. A key ending in
     * _with_value is only reached when a caller passes a value, or passes the suffixed key
     * directly. Its placeholder must be spelled exactly {value} to be replaced at 642. A template
     * may leave the placeholder out of some strings. For example,
     * product_supplier_search_with_value has it only in the done texts, so the value shows only
     * after finishing.
     */
    private val statusTexts = mapOf(
        // ============ Reasoning ============
        "reasoning" to Copy(
            zhRunning = "深度思考中…",
            zhDone = "深度思考完成",
            enRunning = "Thinking deeply…",
            enDone = "Finished thinking",
        ),

        // ============ Group labels ============
        "group_file" to Copy(
            zhRunning = "正在处理文件…",
            zhDone = "已处理文件",
            enRunning = "Working with files…",
            enDone = "Finished working with files",
        ),
        "group_web_browser" to Copy(
            zhRunning = "在搜网络信息…",
            zhDone = "已搜索信息来源",
            enRunning = "Searching the web…",
            enDone = "Searched sources",
        ),
        "group_media" to Copy(
            zhRunning = "正在处理图片和视频…",
            zhDone = "已处理图片和视频",
            enRunning = "Working with images and videos…",
            enDone = "Finished working with images and videos",
        ),
        "group_product_data" to Copy(
            zhRunning = "正在处理商品和数据信息…",
            zhDone = "已处理商品和数据信息",
            enRunning = "Working with product information and data…",
            enDone = "Finished working with product information and data",
        ),
        "group_extension" to Copy(
            zhRunning = "正在使用扩展工具…",
            zhDone = "已使用扩展工具",
            enRunning = "Using additional tools…",
            enDone = "Used additional tools",
        ),
        "group_memory_context" to Copy(
            zhRunning = "正在处理上下文信息…",
            zhDone = "已处理上下文信息",
            enRunning = "Working with context…",
            enDone = "Finished working with context",
        ),
        "group_task" to Copy(
            zhRunning = "正在管理任务…",
            zhDone = "已完成任务管理",
            enRunning = "Managing tasks…",
            enDone = "Finished managing tasks",
        ),

        // ============ File / Document ============
        "list" to Copy(
            zhRunning = "在列出文件夹中的文件…",
            zhDone = "列好了文件夹中的文件",
            enRunning = "Listing files in your folder…",
            enDone = "Listed files in your folder",
        ),
        "read" to Copy(
            zhRunning = "在读你的文件…",
            zhDone = "读了你的文件",
            enRunning = "Reading your file…",
            enDone = "Read your file",
        ),
        "write" to Copy(
            zhRunning = "在写你的文档…",
            zhDone = "写了你的文档",
            enRunning = "Writing your document…",
            enDone = "Wrote your document",
        ),
        "edit" to Copy(
            zhRunning = "在改你的文档…",
            zhDone = "改好了你的文档",
            enRunning = "Editing your document…",
            enDone = "Edited your document",
        ),
        "glob" to Copy(
            zhRunning = "在按名称找文件…",
            zhDone = "按名称找到了文件",
            enRunning = "Finding files by name…",
            enDone = "Found the files by name",
        ),
        "grep" to Copy(
            zhRunning = "在搜文件中的内容…",
            zhDone = "搜了文件中的内容",
            enRunning = "Searching inside your files…",
            enDone = "Searched inside your files",
        ),
        "apply_patch" to Copy(
            zhRunning = "在应用对你的文档的修改…",
            zhDone = "应用了对你的文档的修改",
            enRunning = "Applying changes to your document…",
            enDone = "Applied changes to your document",
        ),
        "replace_all" to Copy(
            zhRunning = "在更新你的文档中所有匹配内容…",
            zhDone = "更新了你的文档中所有匹配内容",
            enRunning = "Updating every mention in your document…",
            enDone = "Updated every mention in your document",
        ),

        // ============ Web / Browser ============
        "web_search" to Copy(
            zhRunning = "在搜网络信息…",
            zhDone = "已搜索网络结果",
            enRunning = "Searching the web…",
            enDone = "Searched results",
        ),
        "web_fetch" to Copy(
            zhRunning = "在读网站内容…",
            zhDone = "读了网站内容",
            enRunning = "Reading the site…",
            enDone = "Read the site",
        ),
        "browser_open" to Copy(
            zhRunning = "在逛网站…",
            zhDone = "逛完了网站",
            enRunning = "Browsing the site…",
            enDone = "Browsed the site",
        ),
        "browser_navigate" to Copy(
            zhRunning = "在逛网站…",
            zhDone = "逛完了网站",
            enRunning = "Browsing the site…",
            enDone = "Browsed the site",
        ),
        "browser_snapshot" to Copy(
            zhRunning = "在看网站内容…",
            zhDone = "看了网站内容",
            enRunning = "Looking at the site…",
            enDone = "Looked at the site",
        ),
        "browser_click" to Copy(
            zhRunning = "在操作网站页面…",
            zhDone = "完成了网站页面操作",
            enRunning = "Working on the site…",
            enDone = "Finished on the site",
        ),
        "browser_type" to Copy(
            zhRunning = "在操作网站页面…",
            zhDone = "完成了网站页面操作",
            enRunning = "Working on the site…",
            enDone = "Finished on the site",
        ),
        "browser_fill" to Copy(
            zhRunning = "在操作网站页面…",
            zhDone = "完成了网站页面操作",
            enRunning = "Working on the site…",
            enDone = "Finished on the site",
        ),
        "browser_press" to Copy(
            zhRunning = "在操作网站页面…",
            zhDone = "完成了网站页面操作",
            enRunning = "Working on the site…",
            enDone = "Finished on the site",
        ),

        // ============ Media ============
        "image_generate" to Copy(
            zhRunning = "在做你的图片…",
            zhDone = "你的图片已就绪",
            enRunning = "Making your image…",
            enDone = "Your image is ready",
        ),
        "image_edit" to Copy(
            zhRunning = "在改你的图片…",
            zhDone = "你的图片改好了",
            enRunning = "Editing your image…",
            enDone = "Your image edit is done",
        ),
        "see_image" to Copy(
            zhRunning = "在看你的图片…",
            zhDone = "看了你的图片",
            enRunning = "Looking at your image…",
            enDone = "Looked at your image",
        ),
        "video_generate_submit" to Copy(
            zhRunning = "在渲染你的视频…",
            zhDone = "你的视频已就绪",
            enRunning = "Rendering your video…",
            enDone = "Your video is ready",
        ),
        "video_generate_status" to Copy(
            zhRunning = "在核对你的视频进度…",
            zhDone = "核对了你的视频进度",
            enRunning = "Checking your video progress…",
            enDone = "Checked your video progress",
        ),

        // ============ Product / Data ============
        "product_supplier_search" to Copy(
            zhRunning = "在搜供应商…",
            zhDone = "找到了供应商",
            enRunning = "Searching suppliers…",
            enDone = "Found suppliers",
        ),
        "local_data_import" to Copy(
            zhRunning = "在读取你的文件…",
            zhDone = "读入了你的文件",
            enRunning = "Loading your file…",
            enDone = "Loaded your file",
        ),
        "local_data_query" to Copy(
            zhRunning = "在核对你的文件…",
            zhDone = "核对了你的文件",
            enRunning = "Checking your file…",
            enDone = "Checked your file",
        ),

        // ============ Extension / Skill ============
        "skill" to Copy(
            zhRunning = "正在读取操作指南…",
            zhDone = "已读取操作指南",
            enRunning = "Reading tool instructions…",
            enDone = "Read tool instructions",
        ),
        "install_skill" to Copy(
            zhRunning = "正在添加扩展能力…",
            zhDone = "已添加扩展能力",
            enRunning = "Adding a capability…",
            enDone = "Added a capability",
        ),
        "skill_tool" to Copy(
            zhRunning = "正在使用扩展工具…",
            zhDone = "已使用扩展工具",
            enRunning = "Using an additional tool…",
            enDone = "Used an additional tool",
        ),
        "plugin" to Copy(
            zhRunning = "正在使用扩展工具…",
            zhDone = "已使用扩展工具",
            enRunning = "Using an additional tool…",
            enDone = "Used an additional tool",
        ),
        "mcp_call" to Copy(
            zhRunning = "正在使用外部工具…",
            zhDone = "已使用外部工具",
            enRunning = "Using an external tool…",
            enDone = "Used an external tool",
        ),

        // ============ Memory / Context ============
        "memory_search" to Copy(
            zhRunning = "正在查找已保存的信息…",
            zhDone = "本次使用了你保存的设置",
            enRunning = "Searching saved information…",
            enDone = "Using your saved settings",
        ),
        "memory_get" to Copy(
            zhRunning = "正在读取已保存的信息…",
            zhDone = "本次使用了你保存的设置",
            enRunning = "Reading saved information…",
            enDone = "Using your saved settings",
        ),
        "session_recall" to Copy(
            zhRunning = "正在查阅之前的对话…",
            zhDone = "本次使用了你保存的设置",
            enRunning = "Reviewing previous conversations…",
            enDone = "Using your saved settings",
        ),
        "memory_dream" to Copy(
            zhRunning = "正在整理已保存的信息…",
            zhDone = "已整理保存的信息",
            enRunning = "Organizing saved information…",
            enDone = "Organized saved information",
        ),
        "memory_flush" to Copy(
            zhRunning = "正在保存相关信息…",
            zhDone = "已保存相关信息",
            enRunning = "Saving relevant information…",
            enDone = "Saved relevant information",
        ),
        "compaction" to Copy(
            zhRunning = "正在整理对话上下文…",
            zhDone = "已整理对话上下文",
            enRunning = "Organizing conversation context…",
            enDone = "Organized conversation context",
        ),
        "context_compact" to Copy(
            zhRunning = "正在整理对话上下文…",
            zhDone = "已整理对话上下文",
            enRunning = "Organizing conversation context…",
            enDone = "Organized conversation context",
        ),
        // ============ Processing / Turn ============
        "reflection" to Copy(
            zhRunning = "正在回顾处理过程…",
            zhDone = "已回顾处理过程",
            enRunning = "Reviewing the work so far…",
            enDone = "Reviewed the work so far",
        ),
        "max_turns_reached" to Copy(
            zhRunning = "任务较长——正在新一轮中继续处理，内容没有丢失。",
            zhDone = "已转入下一轮处理",
            enRunning = "Long task — continuing in a new round, nothing lost.",
            enDone = "Continued in a new round",
        ),

        // ============ Task ============
        "task_create" to Copy(
            zhRunning = "正在创建任务…",
            zhDone = "已创建任务",
            enRunning = "Creating a task…",
            enDone = "Created a task",
        ),
        "task_update" to Copy(
            zhRunning = "正在更新任务…",
            zhDone = "已更新任务",
            enRunning = "Updating a task…",
            enDone = "Updated a task",
        ),
        "task_get" to Copy(
            zhRunning = "正在查看任务信息…",
            zhDone = "已查看任务信息",
            enRunning = "Checking task details…",
            enDone = "Checked task details",
        ),
        "task_list" to Copy(
            zhRunning = "正在查看任务列表…",
            zhDone = "已查看任务列表",
            enRunning = "Checking the task list…",
            enDone = "Checked the task list",
        ),
        "todowrite" to Copy(
            zhRunning = "正在更新待办清单…",
            zhDone = "已更新待办清单",
            enRunning = "Updating the checklist…",
            enDone = "Updated the checklist",
        ),
        "todoread" to Copy(
            zhRunning = "正在查看待办清单…",
            zhDone = "已查看待办清单",
            enRunning = "Reading the checklist…",
            enDone = "Read the checklist",
        ),

        // ============ System ============
        "bash" to Copy(
            zhRunning = "在使用系统工具…",
            zhDone = "使用了系统工具",
            enRunning = "Using system tools…",
            enDone = "Used system tools",
        ),
        "exec" to Copy(
            zhRunning = "在使用系统工具…",
            zhDone = "使用了系统工具",
            enRunning = "Using system tools…",
            enDone = "Used system tools",
        ),
        "process" to Copy(
            zhRunning = "在使用系统工具…",
            zhDone = "使用了系统工具",
            enRunning = "Using system tools…",
            enDone = "Used system tools",
        ),
        "workflow" to Copy(
            zhRunning = "在使用系统工具…",
            zhDone = "使用了系统工具",
            enRunning = "Using system tools…",
            enDone = "Used system tools",
        ),
        "workflow_run" to Copy(
            zhRunning = "在使用系统工具…",
            zhDone = "使用了系统工具",
            enRunning = "Using system tools…",
            enDone = "Used system tools",
        ),
        "execute_deferred_tool" to Copy(
            zhRunning = "在使用系统工具…",
            zhDone = "使用了系统工具",
            enRunning = "Using system tools…",
            enDone = "Used system tools",
        ),

        // ============ Session / Agent ============
        "sessions_spawn" to Copy(
            zhRunning = "正在启动协作处理…",
            zhDone = "已启动协作处理",
            enRunning = "Starting collaborative work…",
            enDone = "Started collaborative work",
        ),
        "sessions_send" to Copy(
            zhRunning = "正在发送协作信息…",
            zhDone = "已发送协作信息",
            enRunning = "Sending a collaboration message…",
            enDone = "Sent a collaboration message",
        ),
        "sessions_list" to Copy(
            zhRunning = "正在查看会话列表…",
            zhDone = "已查看会话列表",
            enRunning = "Checking the conversation list…",
            enDone = "Checked the conversation list",
        ),
        "sessions_history" to Copy(
            zhRunning = "正在查阅对话记录…",
            zhDone = "已查阅对话记录",
            enRunning = "Reading conversation history…",
            enDone = "Read conversation history",
        ),
        "create_agent" to Copy(
            zhRunning = "正在创建助手…",
            zhDone = "已创建助手",
            enRunning = "Creating an assistant…",
            enDone = "Created an assistant",
        ),
        "invite_agent" to Copy(
            zhRunning = "正在邀请助手…",
            zhDone = "已邀请助手",
            enRunning = "Inviting an assistant…",
            enDone = "Invited an assistant",
        ),
        "remove_agent" to Copy(
            zhRunning = "正在移出助手…",
            zhDone = "已移出助手",
            enRunning = "Removing an assistant…",
            enDone = "Removed an assistant",
        ),
        "delete_agent" to Copy(
            zhRunning = "正在删除助手…",
            zhDone = "已删除助手",
            enRunning = "Deleting an assistant…",
            enDone = "Deleted an assistant",
        ),
        "list_agent" to Copy(
            zhRunning = "正在查看助手列表…",
            zhDone = "已查看助手列表",
            enRunning = "Checking the assistant list…",
            enDone = "Checked the assistant list",
        ),

        // ============ Permission / Privacy ============
        "ask_user" to Copy(
            zhRunning = "在等你的回答…",
            zhDone = "收到了你的回答",
            enRunning = "Waiting on your answer…",
            enDone = "Got your answer",
        ),
        "permission" to Copy(
            zhRunning = "在读你的文件——只读…",
            zhDone = "已获得你的文件访问权限",
            enRunning = "Reading your file — read-only…",
            enDone = "Got access to your file",
        ),

        // ============ Present / Deliver ============
        "present_files" to Copy(
            zhRunning = "正在准备交付文件…",
            zhDone = "你的文档已就绪",
            enRunning = "Preparing your files…",
            enDone = "Your document is ready",
        ),

        // ============ Cron / Schedule ============
        "cron" to Copy(
            zhRunning = "正在处理定时任务…",
            zhDone = "我会检查此项",
            enRunning = "Managing scheduled tasks…",
            enDone = "I'll check this",
        ),

        // ============ Utility ============
        "get_time" to Copy(
            zhRunning = "正在获取时间…",
            zhDone = "已获取时间",
            enRunning = "Getting the time…",
            enDone = "Retrieved the time",
        ),
        "get_weather" to Copy(
            zhRunning = "正在查询天气…",
            zhDone = "已查询天气",
            enRunning = "Checking the weather…",
            enDone = "Checked the weather",
        ),
        "get_location" to Copy(
            zhRunning = "正在获取位置…",
            zhDone = "已获取位置",
            enRunning = "Getting the location…",
            enDone = "Retrieved the location",
        ),

        // ============ Incomplete ============
        "incomplete" to Copy(
            zhRunning = "工具未完成",
            zhDone = "工具未完成",
            enRunning = "Tool execution incomplete",
            enDone = "Tool execution incomplete",
        ),

        // ============ Cron neutral label ============
        "cron_neutral" to Copy(
            zhRunning = "正在处理定时任务…",
            zhDone = "已处理定时任务",
            enRunning = "Managing scheduled tasks…",
            enDone = "Finished managing scheduled tasks",
        ),

        // ============ Per-tool {value} titles ============

        "read_with_value" to Copy(
            zhRunning = "在读你的 {value} 文件…",
            zhDone = "读了你的 {value} 文件",
            enRunning = "Reading your {value} file…",
            enDone = "Read your {value} file",
        ),
        "write_with_value" to Copy(
            zhRunning = "在写你的 {value} 文档…",
            zhDone = "写了你的 {value} 文档",
            enRunning = "Writing your {value} document…",
            enDone = "Wrote your {value} document",
        ),
        "edit_with_value" to Copy(
            zhRunning = "在改你的 {value} 文档…",
            zhDone = "改好了你的 {value} 文档",
            enRunning = "Editing your {value} document…",
            enDone = "Edited your {value} document",
        ),
        "apply_patch_with_value" to Copy(
            zhRunning = "在应用对你的 {value} 文档的修改…",
            zhDone = "应用了对你的 {value} 文档的修改",
            enRunning = "Applying changes to your {value} document…",
            enDone = "Applied changes to your {value} document",
        ),
        "web_fetch_with_value" to Copy(
            zhRunning = "在读 {value}…",
            zhDone = "读了 {value}",
            enRunning = "Reading {value}…",
            enDone = "Read {value}",
        ),
        "browser_open_with_value" to Copy(
            zhRunning = "在逛 {value}…",
            zhDone = "逛完了 {value}",
            enRunning = "Browsing {value}…",
            enDone = "Browsed {value}",
        ),
        "browser_navigate_with_value" to Copy(
            zhRunning = "在逛 {value}…",
            zhDone = "逛完了 {value}",
            enRunning = "Browsing {value}…",
            enDone = "Browsed {value}",
        ),
        "product_supplier_search_with_value" to Copy(
            zhRunning = "在搜供应商…",
            zhDone = "找到了 {value} 家供应商",
            enRunning = "Searching suppliers…",
            enDone = "Found {value} suppliers",
        ),
        "present_files_with_value" to Copy(
            zhRunning = "正在准备交付文件…",
            zhDone = "你的 {value} 文档已就绪",
            enRunning = "Preparing your files…",
            enDone = "Your {value} document is ready",
        ),
    )

    /**
     * Returns localized status text, or null if unsupported/unmapped.
     *
     * For Traditional Chinese, converts the Simplified string via
     * Android's built-in ICU Transliterator, which is held in an inner
     * object so it is only created on first use.
     *
     * @param value when non-null, a key with the `_with_value` suffix is tried
     * first and the {value} placeholder is substituted into the resulting text.
     * If the suffixed key is missing, the bare key is used instead.
     */
    fun getLocalizedStatus(
        context: Context,
        key: String,
        finished: Boolean,
        value: String? = null
    ): String? {
        // Takes the first locale of the resources configuration, which is the user's top UI
        // language. LocaleListCompat.get returns null for an empty list, so the default JVM locale
        // is used instead of failing.
        val locale = ConfigurationCompat.getLocales(context.resources.configuration)[0]
            ?: Locale.getDefault()

        // Only the language subtag is compared here; script and region are checked later. For
        // example, en-GB gives "en" and zh-Hant-TW gives "zh".
        val language = locale.language
        // The language is checked before the table lookup, so a ja or fr locale gets null even for
        // a key that exists. Callers must handle null as "show no status text".
        if (language != "zh" && language != "en") return null

        // Try the _with_value variant first when value is provided.
        val st = (if (value != null) statusTexts["${key}_with_value"] else null)
            ?: statusTexts[key]
            ?: return null

        // By this point st holds the _with_value entry if a value was given and that key exists,
        // or else the bare entry. For example, key "list" with value "x" has no list_with_value
        // entry, so it falls back to "list", and the value is later ignored because that text has
        // no placeholder. s is a var because it may be reassigned up to three times: selection,
        // Traditional conversion, and placeholder substitution.
        var s: String
        // Every zh locale enters this branch. Simplified text is the starting point for both
        // Simplified and Traditional output, because the table stores only Simplified Chinese.
        if (language == "zh") {
            // finished selects the done string; false selects the running string. For the
            // incomplete key, both give the same text.
            s = if (finished) st.zhDoneText else st.zhRunningText
            // All Traditional variants (zh-Hant / zh-TW / zh-HK / zh-MO) are
            // converted. Keyed on script OR region.
            val isTraditional =
                locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO")
            // For zh-TW, script is empty but the country is TW, so the string is converted.
            // zh-Hant with no region is converted through the script check. zh-CN and zh-SG match
            // neither test and keep the Simplified text.
            if (isTraditional) {
                // Android's ICU Transliterator requires API 29+; on older
                // devices return null rather than crash.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // This returns null even though Simplified text is already in s. A Traditional
                    // Chinese user on a pre-29 device therefore sees no status text at all, rather
                    // than Simplified text.
                    return null
                }
                // This is the first access to TraditionalConverter, so it builds the
                // transliterator. The conversion runs on the template before substitution at 642,
                // so the caller's value is inserted as given and is never converted itself. For
                // example, a Simplified file name stays Simplified inside otherwise Traditional
                // text. The ASCII placeholder passes through the conversion so that it can still
                // be matched afterwards.
                s = TraditionalConverter.transliterator.transliterate(s)
            }
        } else {
            // English has no regional variants here, so en-US, en-GB and plain en all receive the
            // same string.
            s = if (finished) st.enDoneText else st.enRunningText
        }

        // Substitute {value} when provided.
        // If value is null and the result still contains the placeholder,
        // return null instead of leaking "{value}" onto the bubble.
        if (value != null) {
            // Every occurrence of the placeholder is replaced, and the value is inserted verbatim.
            // For example, read_with_value, finished, English and value "report.pdf" give "Read
            // your {value} file", which becomes "Read your report.pdf file". An empty value leaves
            // a double space ("Read your  file"). A value given with a template lacking the
            // placeholder leaves s unchanged.
            s = s.replace("{value}", value)
        } else if (s.contains("{value}")) {
            // This case is reached only when a caller passes a _with_value key directly with a
            // null value. For example, "read_with_value" with no value returns null. Bare keys
            // contain no placeholder, so they pass this check.
            return null
        }
        // The result is non-null here. It is fully resolved for language, state and script, and
        // contains no placeholder whenever no value was supplied.
        return s
    }
}

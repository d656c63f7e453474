/*
 * Tool names are mapped to a category through TOOL_CATEGORY_BY_NAME, and each category picks
 * string resources from the running, named, done-phrase and done-label tables. The call and status
 * methods first try buildToolLabel, which asks ToolStatusText for a localized status keyed by the
 * tool name plus an optional detail such as a file kind, a host or a supplier count. Only when
 * that yields null do they fall back to the category resources. describeToolCall instead builds a
 * label from the name and arguments without any resources.
 */
package unnamed

import android.content.Context
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.tools.ToolAggregateCategory
import java.net.URI
import java.util.Locale

/**
 * Formats a compact process-step label from tool calls and tool activity.
 */
object ToolLabelFormatter {

  /**
   * This limit cuts bash and exec labels in describeToolCall. describeLastTool cuts its narrative
   * at a literal 48 instead.
   */
  const val LABEL_MAX_LEN = 48

  /**
   * Keys must match the raw tool name exactly, case included. Any name not listed here, including
   * a differently cased one, becomes GENERIC through categoryOf.
   */
  val TOOL_CATEGORY_BY_NAME: Map<String, ToolAggregateCategory> = mapOf(
    "skill" to ToolAggregateCategory.SKILL_LOAD,
    "install_skill" to ToolAggregateCategory.SKILL_LOAD,
    "skill_tool" to ToolAggregateCategory.SKILL_LOAD,
    "plugin" to ToolAggregateCategory.PLUGIN_LOAD,
    "list" to ToolAggregateCategory.FILE_SEARCH,
    "glob" to ToolAggregateCategory.FILE_SEARCH,
    "grep" to ToolAggregateCategory.FILE_SEARCH,
    "read" to ToolAggregateCategory.FILE_SEARCH,
    "memory_search" to ToolAggregateCategory.MEMORY,
    "memory_get" to ToolAggregateCategory.MEMORY,
    "memory_dream" to ToolAggregateCategory.MEMORY,
    "session_recall" to ToolAggregateCategory.MEMORY,
    "write" to ToolAggregateCategory.FILE_EDIT,
    "edit" to ToolAggregateCategory.FILE_EDIT,
    "apply_patch" to ToolAggregateCategory.FILE_EDIT,
    "replace_all" to ToolAggregateCategory.FILE_EDIT,
    "bash" to ToolAggregateCategory.BASH,
    "exec" to ToolAggregateCategory.BASH,
    "process" to ToolAggregateCategory.BASH,
    "web_search" to ToolAggregateCategory.WEB,
    "web_fetch" to ToolAggregateCategory.WEB,
    "browser_open" to ToolAggregateCategory.BROWSER_VIEW,
    "browser_navigate" to ToolAggregateCategory.BROWSER_VIEW,
    "browser_snapshot" to ToolAggregateCategory.BROWSER_VIEW,
    "browser_click" to ToolAggregateCategory.BROWSER_ACT,
    "browser_type" to ToolAggregateCategory.BROWSER_ACT,
    "browser_fill" to ToolAggregateCategory.BROWSER_ACT,
    "browser_press" to ToolAggregateCategory.BROWSER_ACT,
    "image_generate" to ToolAggregateCategory.IMAGE,
    "image_edit" to ToolAggregateCategory.IMAGE,
    "see_image" to ToolAggregateCategory.SEE_IMAGE,
    "video_generate_submit" to ToolAggregateCategory.VIDEO,
    "video_generate_status" to ToolAggregateCategory.VIDEO,
    "product_supplier_search" to ToolAggregateCategory.SUPPLIER_SEARCH,
    "local_data_import" to ToolAggregateCategory.LOCAL_DATA,
    "local_data_query" to ToolAggregateCategory.LOCAL_DATA,
    "task_create" to ToolAggregateCategory.TASK,
    "task_update" to ToolAggregateCategory.TASK,
    "task_get" to ToolAggregateCategory.TASK,
    "task_list" to ToolAggregateCategory.TASK,
    "todowrite" to ToolAggregateCategory.TASK,
    "todoread" to ToolAggregateCategory.TASK,
    "sessions_spawn" to ToolAggregateCategory.SUBAGENT,
    "sessions_send" to ToolAggregateCategory.SUBAGENT,
    "sessions_list" to ToolAggregateCategory.SESSIONS_COORDINATE,
    "sessions_history" to ToolAggregateCategory.SESSIONS_COORDINATE,
    "create_agent" to ToolAggregateCategory.TEAM_MANAGE,
    "invite_agent" to ToolAggregateCategory.TEAM_MANAGE,
    "remove_agent" to ToolAggregateCategory.TEAM_MANAGE,
    "delete_agent" to ToolAggregateCategory.TEAM_MANAGE,
    "list_agent" to ToolAggregateCategory.TEAM_MANAGE,
    "cron" to ToolAggregateCategory.CRON,
    "get_time" to ToolAggregateCategory.TIME,
    "get_weather" to ToolAggregateCategory.WEATHER,
    "" to ToolAggregateCategory.ASK_USER,
    "permission" to ToolAggregateCategory.ASK_USER,
    "present_files" to ToolAggregateCategory.PRESENT_FILES,
    "compaction" to ToolAggregateCategory.COMPACTION,
    "memory_flush" to ToolAggregateCategory.COMPACTION,
    "context_compact" to ToolAggregateCategory.COMPACTION,
  )

  /**
   * Each lookup in this table falls back to the generic running string when a category has no
   * entry.
   */
  val RUNNING_LABELS: Map<ToolAggregateCategory, Int> = mapOf(
    ToolAggregateCategory.SKILL_LOAD to R.string.work_tool_aggregate_running_skill_load,
    ToolAggregateCategory.PLUGIN_LOAD to R.string.work_tool_aggregate_running_plugin_load,
    ToolAggregateCategory.FILE_SEARCH to R.string.work_tool_aggregate_running_file_search,
    ToolAggregateCategory.MEMORY to R.string.work_tool_aggregate_running_memory,
    ToolAggregateCategory.FILE_EDIT to R.string.work_tool_aggregate_running_file_edit,
    ToolAggregateCategory.BASH to R.string.work_tool_aggregate_running_bash,
    ToolAggregateCategory.BASH_VERIFY to R.string.work_tool_aggregate_running_bash_verify,
    ToolAggregateCategory.WEB to R.string.work_tool_aggregate_running_web,
    ToolAggregateCategory.BROWSER_VIEW to R.string.work_tool_aggregate_running_browser_view,
    ToolAggregateCategory.BROWSER_ACT to R.string.work_tool_aggregate_running_browser_act,
    ToolAggregateCategory.IMAGE to R.string.work_tool_aggregate_running_image,
    ToolAggregateCategory.SEE_IMAGE to R.string.work_tool_aggregate_running_see_image,
    ToolAggregateCategory.VIDEO to R.string.work_tool_aggregate_running_video,
    ToolAggregateCategory.SUPPLIER_SEARCH to R.string.work_tool_aggregate_running_supplier_search,
    ToolAggregateCategory.LOCAL_DATA to R.string.work_tool_aggregate_running_local_data,
    ToolAggregateCategory.TASK to R.string.work_tool_aggregate_running_task,
    ToolAggregateCategory.SUBAGENT to R.string.work_tool_aggregate_running_subagent,
    ToolAggregateCategory.SESSIONS_COORDINATE to R.string.work_tool_aggregate_running_sessions_coordinate,
    ToolAggregateCategory.TEAM_MANAGE to R.string.work_tool_aggregate_running_team_manage,
    ToolAggregateCategory.CRON to R.string.work_tool_aggregate_running_cron,
    ToolAggregateCategory.TIME to R.string.work_tool_aggregate_running_time,
    ToolAggregateCategory.WEATHER to R.string.work_tool_aggregate_running_weather,
    ToolAggregateCategory.LISTEN to R.string.work_tool_aggregate_running_listen,
    ToolAggregateCategory.ASK_USER to R.string.work_tool_aggregate_running_ask_user,
    ToolAggregateCategory.PRESENT_FILES to R.string.work_tool_aggregate_running_present_files,
    ToolAggregateCategory.COMPACTION to R.string.work_tool_aggregate_running_compaction,
    ToolAggregateCategory.GENERIC to R.string.work_tool_aggregate_running_generic,
  )

  /**
   * Only these four categories have a format string that takes one argument, the value
   * primaryArgValue picks. describeLastTool uses them only when that value is non-null.
   */
  val RUNNING_NAMED_LABELS: Map<ToolAggregateCategory, Int> = mapOf(
    ToolAggregateCategory.SKILL_LOAD to R.string.work_tool_aggregate_running_skill_load_named,
    ToolAggregateCategory.PLUGIN_LOAD to R.string.work_tool_aggregate_running_plugin_load_named,
    ToolAggregateCategory.FILE_SEARCH to R.string.work_tool_aggregate_running_file_search_named,
    ToolAggregateCategory.FILE_EDIT to R.string.work_tool_aggregate_running_file_edit_named,
  )

  /**
   * ASK_USER has no phrase here. summarizeDone then uses the generic phrase, while toolStatusLabel
   * reaches ASK_USER through DONE_LABELS instead.
   */
  val DONE_PHRASES: Map<ToolAggregateCategory, Int> = mapOf(
    ToolAggregateCategory.SKILL_LOAD to R.string.work_tool_aggregate_done_phrase_skill_load,
    ToolAggregateCategory.PLUGIN_LOAD to R.string.work_tool_aggregate_done_phrase_plugin_load,
    ToolAggregateCategory.FILE_SEARCH to R.string.work_tool_aggregate_done_phrase_file_search,
    ToolAggregateCategory.MEMORY to R.string.work_tool_aggregate_done_phrase_memory,
    ToolAggregateCategory.FILE_EDIT to R.string.work_tool_aggregate_done_phrase_file_edit,
    ToolAggregateCategory.BASH to R.string.work_tool_aggregate_done_phrase_bash,
    ToolAggregateCategory.BASH_VERIFY to R.string.work_tool_aggregate_done_phrase_bash_verify,
    ToolAggregateCategory.WEB to R.string.work_tool_aggregate_done_phrase_web,
    ToolAggregateCategory.BROWSER_VIEW to R.string.work_tool_aggregate_done_phrase_browser_view,
    ToolAggregateCategory.BROWSER_ACT to R.string.work_tool_aggregate_done_phrase_browser_act,
    ToolAggregateCategory.IMAGE to R.string.work_tool_aggregate_done_phrase_image,
    ToolAggregateCategory.SEE_IMAGE to R.string.work_tool_aggregate_done_phrase_see_image,
    ToolAggregateCategory.VIDEO to R.string.work_tool_aggregate_done_phrase_video,
    ToolAggregateCategory.SUPPLIER_SEARCH to R.string.work_tool_aggregate_done_phrase_supplier_search,
    ToolAggregateCategory.LOCAL_DATA to R.string.work_tool_aggregate_done_phrase_local_data,
    ToolAggregateCategory.TASK to R.string.work_tool_aggregate_done_phrase_task,
    ToolAggregateCategory.SUBAGENT to R.string.work_tool_aggregate_done_phrase_subagent,
    ToolAggregateCategory.SESSIONS_COORDINATE to R.string.work_tool_aggregate_done_phrase_sessions_coordinate,
    ToolAggregateCategory.TEAM_MANAGE to R.string.work_tool_aggregate_done_phrase_team_manage,
    ToolAggregateCategory.CRON to R.string.work_tool_aggregate_done_phrase_cron,
    ToolAggregateCategory.TIME to R.string.work_tool_aggregate_done_phrase_time,
    ToolAggregateCategory.WEATHER to R.string.work_tool_aggregate_done_phrase_weather,
    ToolAggregateCategory.LISTEN to R.string.work_tool_aggregate_done_phrase_listen,
    ToolAggregateCategory.PRESENT_FILES to R.string.work_tool_aggregate_done_phrase_present_files,
    ToolAggregateCategory.COMPACTION to R.string.work_tool_aggregate_done_phrase_compaction,
    ToolAggregateCategory.GENERIC to R.string.work_tool_aggregate_done_phrase_generic,
  )

  /**
   * toolStatusLabel checks this table before DONE_PHRASES, so these three categories get a
   * finished label rather than a phrase.
   */
  val DONE_LABELS: Map<ToolAggregateCategory, Int> = mapOf(
    ToolAggregateCategory.SUBAGENT to R.string.work_tool_aggregate_done_subagent,
    ToolAggregateCategory.COMPACTION to R.string.work_tool_aggregate_done_compaction,
    ToolAggregateCategory.ASK_USER to R.string.work_tool_aggregate_done_ask_user,
  )

  /**
   * Category for a raw tool name.
   */
  fun categoryOf(toolName: String): ToolAggregateCategory =
    TOOL_CATEGORY_BY_NAME[toolName] ?: ToolAggregateCategory.GENERIC

  /**
   * Each name becomes its category's done phrase. The linked set keeps one copy of each phrase in
   * first-seen order; the phrases are joined with ", " and only the first character of the whole
   * text is capitalized. For ["grep", "read", "bash"], grep and read share the file-search phrase,
   * so two phrases are joined. An empty list gives an empty summary.
   */
  fun summarizeDone(context: Context, toolNames: List<String>): String {
    val summary = capitalizeFirst(
      toolNames.mapTo(linkedSetOf()) { name ->
        context.getString(
          DONE_PHRASES[categoryOf(name)] ?: R.string.work_tool_aggregate_done_phrase_generic
        )
      }.joinToString(", "),
    )
    if (isLocaleUnknown(context)) {
      return "" + summary
    }
    return summary
  }

  /**
   * Drawable for a tool-task row derived from the raw name's category.
   */
  fun categoryIconRes(toolName: String): Int =
    ToolIconHelper.categoryToDrawable(categoryOf(toolName))

  /**
   * A call that was neither finished nor interrupted still counts as interrupted once the process
   * has ended. It then gets the incomplete status instead of a running label.
   */
  fun describeCall(
    context: Context,
    call: ProcessToolCall,
    processEnded: Boolean,
  ): String? =
    buildToolLabel(
      context = context,
      name = call.name,
      args = call.args,
      finished = call.finished,
      interrupted = call.interrupted || (processEnded && !call.finished),
      paths = call.artifactPaths,
      supplierCount = call.supplierCount,
    )

  @Suppress("CyclomaticComplexMethod", "LongMethod")
  fun describeCalls(
    context: Context,
    names: List<String>,
    calls: List<ProcessToolCall>,
    running: Boolean,
    lastToolArgs: Map<String, Any?>?,
  ): String {
    // The checks run in order and the first that yields text wins. First comes an incomplete
    // status when the run is over and any call was interrupted or unfinished, then a shared group
    // status, then the running or per-call labels. For a finished run with calls [done,
    // unfinished], the incomplete status is returned whenever ToolStatusText has one.
    if (!running && calls.any { it.interrupted || !it.finished }) {
      ToolStatusText.getLocalizedStatus(context, "incomplete", finished = true)?.let { return it }
    }
    // The group of the first name must be shared by every name. An empty names list, or a first
    // name with no group, skips this step.
    val group = names.firstOrNull()?.let { ContentCompactor.groupForTool(it) }
    if (group != null && names.all { ContentCompactor.groupForTool(it) == group }) {
      ToolStatusText.getLocalizedStatus(context, "group_$group", finished = !running)?.let { return it }
    }
    if (running) {
      // The active call is the last unfinished one. When there is none, the last name and
      // lastToolArgs stand in, and describeLastTool covers a null status label.
      val active = calls.lastOrNull { !it.finished }
      val activeTool = active?.name ?: names.lastOrNull().orEmpty()
      val activeArgs = active?.args ?: lastToolArgs
      return buildToolLabel(context, activeTool, activeArgs, finished = false)
        ?: describeLastTool(context, activeTool, activeArgs)
    }
    // Names and calls are paired by index. A name past the end of calls gets no arguments or paths
    // and is not treated as interrupted.
    val perCallLabels = names.mapIndexed { index, toolName ->
      val call = calls.getOrNull(index)
      buildToolLabel(
        context = context,
        name = toolName,
        args = call?.args,
        finished = true,
        interrupted = call != null && !call.finished,
        paths = call?.artifactPaths ?: emptyList(),
        supplierCount = call?.supplierCount,
      )
    }
    // Calls without a label of their own fall back to the done phrase of their category.
    return if (perCallLabels.any { it != null }) {
      // Unlabeled names take their category's done phrase, then repeated labels collapse while
      // keeping their order. For labels ["PDF", null, "PDF"], the middle name's phrase fills the
      // gap and the result holds "PDF" once, followed by that phrase.
      names.zip(perCallLabels)
        .map { (name, label) -> label ?: summarizeDone(context, listOf(name)) }
        .distinct()
        .joinToString(", ")
    } else {
      // No call had a label of its own, so the whole list is summarized as one deduplicated phrase
      // list.
      summarizeDone(context, names)
    }
  }

  /**
   * Formats a compact tool label from action/result metadata.
   */
  fun describeToolCall(name: String, args: Map<String, Any?>?): String {
    val base = name.split(*charArrayOf()).joinToString("") { it.replaceFirstChar { c -> c.uppercaseChar() } }

    // The bash and exec branch returns from the function itself. Their label is the description or
    // command alone, cut to LABEL_MAX_LEN, or "Bash", with no base name in front. read, write and
    // edit show the last path segment after trailing slashes or backslashes are trimmed, so
    // "/a/b/c.txt/" shows "c.txt". Search patterns are cut at 40 characters, and grep and
    // memory_search wrap theirs in quotes.
    val suffix: String? = when (name) {
      "bash", "exec" -> return firstNonBlankArg(args, "description", "command")?.let { truncate(it, LABEL_MAX_LEN) }
        ?: "Bash"
      "read", "write", "edit" -> firstNonBlankArg(args, "file_path", "filePath", "path")
        ?.trimEnd('/', '\\')
        ?.substringAfterLast('/')
        ?.substringAfterLast('\\')
      "grep", "memory_search" -> firstNonBlankArg(args, "pattern", "query")?.let { "\"${truncate(it, 40)}\"" }
      "glob", "list" -> firstNonBlankArg(args, "pattern", "path")?.let { truncate(it, 40) }
      "web_search", "web_fetch" -> firstNonBlankArg(args, "query", "url")?.let { truncate(it, 40) }
      "install_skill", "skill", "skill_tool" -> firstNonBlankArg(args, "skill_id", "plugin_id", "name")
      "memory_get" -> firstNonBlankArg(args, "path")
      else -> null
    }

    // A tool with no matching argument, or any tool outside the listed names, gets the base name
    // alone.
    return if (suffix.isNullOrEmpty()) base else "$base $suffix"
  }

  /**
   * Label for the model reasoning step.
   */
  fun reasoningLabel(context: Context, running: Boolean): String =
    ToolStatusText.getLocalizedStatus(context, "reasoning", finished = !running)
      ?: context.getString(
        if (running) R.string.work_deep_thinking_running else R.string.work_deep_thinking,
      )

  /**
   * Three sources are tried in order: the description argument, trimmed and cut at 48 characters;
   * a named running label filled with primaryArgValue; and the plain running label of the
   * category. Each result has its first character capitalized.
   */
  fun describeLastTool(
    context: Context,
    lastToolName: String,
    lastToolArgs: Map<String, Any?>?,
  ): String {
    // A description that is not a String is ignored, as is one that is only whitespace.
    val narrative = (lastToolArgs?.get("description") as? String)?.trim().orEmpty()
    if (narrative.isNotEmpty()) {
      return capitalizeFirst(truncate(narrative, 48))
    }

    val category = categoryOf(lastToolName)
    val primaryArgValue = primaryArgValue(lastToolName, lastToolArgs)
    if (primaryArgValue != null) {
      RUNNING_NAMED_LABELS[category]?.let { resId ->
        return capitalizeFirst(context.getString(resId, primaryArgValue))
      }
    }
    return capitalizeFirst(
      context.getString(
        RUNNING_LABELS[category] ?: R.string.work_tool_aggregate_running_generic,
      ),
    )
  }

  /**
   * stringArg takes the first key whose value is non-null, converting any type with toString, and
   * then requires that value to be non-blank. A blank value under an earlier key gives null
   * without trying later keys. File paths are split on '/' only, so "/docs/a.md" gives "a.md".
   */
  private fun primaryArgValue(toolName: String, args: Map<String, Any?>?): String? {
    fun stringArg(vararg keys: String): String? =
      keys.firstNotNullOfOrNull { key -> args?.get(key)?.toString() }
        ?.takeIf { it.isNotBlank() }

    return when (toolName) {
      "read", "write", "edit", "apply_patch", "replace_all" ->
        stringArg("file_path", "filePath", "path")
          ?.substringAfterLast('/')
          ?.takeIf { it.isNotBlank() }
      "skill", "install_skill", "skill_tool" ->
        stringArg("skill_id", "skillId")
      "plugin" ->
        stringArg("plugin_id", "pluginId")
      else -> null
    }
  }

  /**
   * Drawable for a single tool-task row derived from the raw name's mapping.
   */
  fun toolIconRes(toolName: String): Int = ToolIconHelper.toolNameToDrawable(toolName)

  /** Compact status text for a single tool call. */
  fun toolStatusLabel(context: Context, toolName: String, finished: Boolean): String {
    // A status label from buildToolLabel wins. Otherwise a finished call prefers DONE_LABELS, then
    // DONE_PHRASES, then the running string itself, so a category with no done entry still shows
    // text.
    buildToolLabel(context, toolName, args = null, finished = finished)?.let { return it }
    val category = categoryOf(toolName)
    val running = RUNNING_LABELS[category] ?: R.string.work_tool_aggregate_running_generic
    return if (finished) {
      capitalizeFirst(context.getString(DONE_LABELS[category] ?: DONE_PHRASES[category] ?: running))
    } else {
      capitalizeFirst(context.getString(running))
    }
  }

  /** Label for the sessions_spawn subagent row. */
  fun subagentLabel(context: Context, finished: Boolean): String =
    buildToolLabel(context, "sessions_spawn", args = null, finished = finished)
      ?: context.getString(
        if (finished) R.string.work_tool_aggregate_done_subagent
        else R.string.work_tool_aggregate_running_subagent,
      )

  /** Maps the role part after the last ':' of a subagent id to a display name. */
  fun subagentRoleLabel(context: Context, agentId: String): String {
    // Only the text after the last ':' is matched, and the whole id counts when there is no ':'.
    // For example, "x:explore" maps to the explore role, while an unknown role such as "x:planner"
    // is shown as "planner".
    return when (agentId.substringAfterLast(':')) {
      "general" -> context.getString(R.string.work_subagent_role_general)
      "explore" -> context.getString(R.string.work_subagent_role_explore)
      "bash" -> context.getString(R.string.work_subagent_role_bash)
      "browser" -> context.getString(R.string.work_subagent_role_browser)
      "verification" -> context.getString(R.string.work_subagent_role_verification)
      else -> agentId.substringAfterLast(':')
    }
  }

  fun buildToolLabel(
    context: Context,
    name: String,
    args: Map<String, Any?>?,
    finished: Boolean,
    interrupted: Boolean = false,
    paths: List<String> = emptyList(),
    supplierCount: Int? = null,
  ): String? {
    // An interrupted call gets the incomplete status straight away, with no detail, whatever its
    // name.
    if (interrupted) return ToolStatusText.getLocalizedStatus(context, "incomplete", finished = true)
    // A finished cron call keeps "cron" as its status key only when its action, lowercased, is add
    // or create. Any other action, or no action, uses a different key.
    val statusName = if (name == "cron" && finished) {
      val action = args?.get("action")?.toString()?.lowercase()
      if (action in setOf("add", "create")) "cron" else ""
    } else {
      name
    }
    // The detail is set only when every source agrees on one value. File tools collect the three
    // path arguments and the artifact paths and map each to a file kind, so ["a.pdf", "b.PDF"]
    // gives "PDF" while ["a.pdf", "b.xlsx"] gives none. An unknown extension maps to null, and
    // that null also counts as a distinct value. URL tools do the same with the lowercase hosts of
    // http or https URLs. A supplier count appears only for a finished search with at least two
    // suppliers.
    val detail = when (name) {
      "read", "write", "edit", "apply_patch", "present_files" ->
        listOf("file_path", "filePath", "path")
          .mapNotNull { args?.get(it) as? String }
          .plus(paths)
          .map(::fileKindLabel)
          .distinct()
          .singleOrNull()
      "web_fetch", "browser_open", "browser_navigate" ->
        ((args?.get("urls") as? List<*>)?.filterIsInstance<String>().orEmpty() +
          listOfNotNull(args?.get("url") as? String))
          .map { raw ->
            runCatching { URI(raw.trim()) }
              .getOrNull()
              ?.takeIf { it.scheme.equals("http", true) || it.scheme.equals("https", true) }
              ?.host
              ?.lowercase()
          }
          .distinct()
          .singleOrNull()
      "product_supplier_search" -> supplierCount?.takeIf { finished && it >= 2 }?.toString()
      else -> null
    }
    return ToolStatusText.getLocalizedStatus(context, statusName, finished, detail)
  }

  /**
   * The extension is read from the last path segment after either separator and lowercased. A name
   * with no dot matches no kind and gives null.
   */
  private fun fileKindLabel(path: String): String? =
    path.substringAfterLast('/').substringAfterLast('\\').substringAfterLast('.', "").lowercase()
      .let {
        when (it) {
          "doc", "docx" -> "Word"
          "xls", "xlsx" -> "Excel"
          "csv" -> "CSV"
          "ppt", "pptx" -> "PowerPoint"
          "pdf" -> "PDF"
          "md", "markdown" -> "Markdown"
          "txt" -> "TXT"
          else -> null
        }
      }

  @Suppress("ReturnCount")
  private fun firstNonBlankArg(args: Map<String, Any?>?, vararg keys: String): String? {
    // Only String values count, and each is trimmed. The first non-empty value wins, and
    // non-String values under a key are skipped.
    for (key in keys) {
      val value = (args?.get(key) as? String)?.trim()
      if (value != null && value.isNotEmpty()) return value
    }
    return null
  }

  /** Shortens [text] to [maxLen] characters when it is longer. */
  private fun truncate(text: String, maxLen: Int): String =
    if (text.length <= maxLen) text else text.take(maxLen) + ""

  private fun capitalizeFirst(text: String): String {
    // The first character is uppercased with Locale.ROOT, so the result does not depend on the
    // device language. An empty text is returned as it is.
    if (text.isEmpty()) return text
    return text.substring(0, 1).uppercase(Locale.ROOT) + text.substring(1)
  }

  @Suppress("DEPRECATION")
  private fun isLocaleUnknown(context: Context): Boolean {
    // This reads the language of the first configured locale, falling back to the default locale
    // when the list is empty.
    val locales = context.resources.configuration.locales
    val lang =
      if (!locales.isEmpty) locales[0].language else Locale.getDefault().language
    return lang.equals("", ignoreCase = true)
  }
}

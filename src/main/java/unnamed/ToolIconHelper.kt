/*
 * Chooses an icon drawable and a display scale for tool calls. An aggregate category maps to a
 * drawable directly through categoryToDrawable. A raw tool name is first normalized by
 * toolNameToId into a string icon id, which idToDrawable then resolves. categoryToId links the two
 * paths, so tool names with no explicit entry fall back to their category's id. The string ids are
 * the vocabulary shared by categoryToId, toolNameToId and idToDrawable, and an id missing from
 * idToDrawable shows the generic icon. bindIcon sets the drawable on an ImageView together with
 * its matching scale.
 */
package unnamed

import android.widget.ImageView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.tools.ToolAggregateCategory

object ToolIconHelper {

    /**
     * This when expression has no else branch, so a new enum constant fails to compile until it is
     * mapped here and in categoryToId. For every category, the result equals
     * idToDrawable(categoryToId(category)), so both paths agree.
     */
    fun categoryToDrawable(category: ToolAggregateCategory): Int = when (category) {
        ToolAggregateCategory.SKILL_LOAD -> R.drawable.cot_tool_skill
        ToolAggregateCategory.PLUGIN_LOAD -> R.drawable.cot_tool_plugin
        ToolAggregateCategory.FILE_SEARCH -> R.drawable.cot_tool_file_search

        ToolAggregateCategory.MEMORY -> R.drawable.cot_tool_memory
        ToolAggregateCategory.FILE_EDIT -> R.drawable.cot_tool_file_edit
        ToolAggregateCategory.BASH -> R.drawable.cot_tool_terminal
        ToolAggregateCategory.BASH_VERIFY -> R.drawable.cot_tool_verify
        // WEB and BROWSER_VIEW share the web icon.
        ToolAggregateCategory.WEB, ToolAggregateCategory.BROWSER_VIEW -> R.drawable.cot_tool_web
        ToolAggregateCategory.BROWSER_ACT -> R.drawable.cot_tool_browser_action

        ToolAggregateCategory.IMAGE -> R.drawable.cot_tool_image
        ToolAggregateCategory.SEE_IMAGE -> R.drawable.cot_tool_see_image
        ToolAggregateCategory.VIDEO -> R.drawable.cot_tool_video
        ToolAggregateCategory.SUPPLIER_SEARCH -> R.drawable.cot_tool_supplier
        ToolAggregateCategory.LOCAL_DATA -> R.drawable.cot_tool_local_data
        ToolAggregateCategory.TASK -> R.drawable.cot_tool_task
        ToolAggregateCategory.SUBAGENT -> R.drawable.cot_tool_subagent
        ToolAggregateCategory.SESSIONS_COORDINATE -> R.drawable.cot_tool_sessions
        ToolAggregateCategory.TEAM_MANAGE -> R.drawable.cot_tool_team
        // CRON and TIME share the clock icon.
        ToolAggregateCategory.CRON, ToolAggregateCategory.TIME -> R.drawable.cot_tool_clock
        ToolAggregateCategory.WEATHER -> R.drawable.cot_tool_weather
        ToolAggregateCategory.LISTEN -> R.drawable.cot_tool_listen

        ToolAggregateCategory.ASK_USER -> R.drawable.cot_tool_ask_user
        ToolAggregateCategory.PRESENT_FILES -> R.drawable.cot_tool_present_files
        ToolAggregateCategory.COMPACTION -> R.drawable.cot_tool_compaction
        ToolAggregateCategory.GENERIC -> R.drawable.cot_tool_generic
    }

    /**
     * The returned strings must be keys in idToDrawable. For example, BASH gives "terminal", which
     * resolves to cot_tool_terminal. GENERIC gives "generic", which has no explicit key and
     * reaches the generic drawable through idToDrawable's else branch.
     */
    fun categoryToId(category: ToolAggregateCategory): String = when (category) {
        ToolAggregateCategory.SKILL_LOAD -> "skill"
        ToolAggregateCategory.PLUGIN_LOAD -> "plugin"
        ToolAggregateCategory.FILE_SEARCH -> "file_search"

        ToolAggregateCategory.MEMORY -> "memory"
        ToolAggregateCategory.FILE_EDIT -> "file_edit"
        ToolAggregateCategory.BASH -> "terminal"
        ToolAggregateCategory.BASH_VERIFY -> "verify"
        ToolAggregateCategory.WEB, ToolAggregateCategory.BROWSER_VIEW -> "web"
        ToolAggregateCategory.BROWSER_ACT -> "browser_action"

        ToolAggregateCategory.IMAGE -> "image"
        ToolAggregateCategory.SEE_IMAGE -> "see_image"
        ToolAggregateCategory.VIDEO -> "video"
        ToolAggregateCategory.SUPPLIER_SEARCH -> "supplier"
        ToolAggregateCategory.LOCAL_DATA -> "local_data"
        ToolAggregateCategory.TASK -> "task"
        ToolAggregateCategory.SUBAGENT -> "subagent"
        ToolAggregateCategory.SESSIONS_COORDINATE -> "sessions"
        ToolAggregateCategory.TEAM_MANAGE -> "team"
        ToolAggregateCategory.CRON, ToolAggregateCategory.TIME -> "clock"
        ToolAggregateCategory.WEATHER -> "weather"
        ToolAggregateCategory.LISTEN -> "listen"

        ToolAggregateCategory.ASK_USER -> "ask_user"
        ToolAggregateCategory.PRESENT_FILES -> "present_files"
        ToolAggregateCategory.COMPACTION -> "compaction"
        ToolAggregateCategory.GENERIC -> "generic"
    }

    /**
     * Matching is exact and case-sensitive. This covers every id that categoryToId returns, plus
     * extras such as "file_read", "folder", "history" and the thinking ids. Any other string,
     * including "generic" or "Web", gets cot_tool_generic.
     */
    fun idToDrawable(id: String): Int = when (id) {
        "skill" -> R.drawable.cot_tool_skill
        "plugin" -> R.drawable.cot_tool_plugin
        "file_search" -> R.drawable.cot_tool_file_search

        "memory" -> R.drawable.cot_tool_memory
        "memory_dream" -> R.drawable.cot_tool_memory_dream
        "history" -> R.drawable.cot_tool_history
        "file_edit" -> R.drawable.cot_tool_file_edit
        "file_read" -> R.drawable.cot_tool_file_read
        "folder" -> R.drawable.cot_tool_folder
        "terminal" -> R.drawable.cot_tool_terminal
        "verify" -> R.drawable.cot_tool_verify
        "web" -> R.drawable.cot_tool_web
        "browser" -> R.drawable.cot_tool_browser
        "browser_action" -> R.drawable.cot_tool_browser_action

        "image" -> R.drawable.cot_tool_image
        "see_image" -> R.drawable.cot_tool_see_image
        "video" -> R.drawable.cot_tool_video
        "supplier" -> R.drawable.cot_tool_supplier
        "local_data" -> R.drawable.cot_tool_local_data
        "task" -> R.drawable.cot_tool_task
        "subagent" -> R.drawable.cot_tool_subagent
        "sessions" -> R.drawable.cot_tool_sessions
        "team" -> R.drawable.cot_tool_team
        "clock" -> R.drawable.cot_tool_clock
        "weather" -> R.drawable.cot_tool_weather
        "listen" -> R.drawable.cot_tool_listen

        "ask_user" -> R.drawable.cot_tool_ask_user
        "present_files" -> R.drawable.cot_tool_present_files
        "compaction" -> R.drawable.cot_tool_compaction

        "thinking_streaming" -> R.drawable.cot_tool_thinking_streaming
        "thinking_finished" -> R.drawable.cot_tool_thinking_finished
        "location" -> R.drawable.cot_tool_location
        "search" -> R.drawable.cot_tool_search
        "process" -> R.drawable.cot_tool_process
        "open_external" -> R.drawable.cot_tool_open_external

        "web_fetch" -> R.drawable.cot_tool_web_fetch
        "visibility" -> R.drawable.cot_tool_visibility

        else -> R.drawable.cot_tool_generic
    }

    // Per-icon scale so that the icons appear at a similar visual size
    fun scaleForDrawable(resId: Int): Float = when (resId) {
        // Scales are keyed by drawable rather than by id or category, so every path that reaches
        // an icon gets the same scale. For example, cot_tool_open_external is drawn 17.6% larger
        // and cot_tool_listen 13% smaller. An unlisted drawable keeps 1f.
        R.drawable.cot_tool_search -> 1.053f
        R.drawable.cot_tool_web_fetch -> 1.111f
        R.drawable.cot_tool_folder -> 0.889f
        R.drawable.cot_tool_listen -> 0.87f
        R.drawable.cot_tool_team -> 0.87f
        R.drawable.cot_tool_location -> 0.93f
        R.drawable.cot_tool_visibility -> 0.87f
        // cot_tool_terminal is reached both from the BASH category and from the "exec" and "bash"
        // tool names, and both get 1.111.
        R.drawable.cot_tool_terminal -> 1.111f
        R.drawable.cot_tool_supplier -> 1.081f
        R.drawable.cot_tool_file_edit -> 1.026f
        R.drawable.cot_tool_browser_action -> 0.952f
        R.drawable.cot_tool_video -> 0.976f
        R.drawable.cot_tool_file_search -> 0.909f
        R.drawable.cot_tool_plugin -> 0.909f
        R.drawable.cot_tool_present_files -> 0.909f
        R.drawable.cot_tool_skill -> 0.909f
        R.drawable.cot_tool_subagent -> 0.909f
        R.drawable.cot_tool_see_image -> 0.909f
        R.drawable.cot_tool_weather -> 0.909f
        R.drawable.cot_tool_memory_dream -> 0.952f
        R.drawable.cot_tool_image -> 1.053f
        R.drawable.cot_tool_open_external -> 1.176f
        else -> 1f
    }

    /**
     * Returns the drawable resource ID for a tool given its raw tool name.
     * The name is lowercased and '-' is replaced by '_' before lookup.
     */
    fun toolNameToDrawable(toolName: String): Int = idToDrawable(toolNameToId(toolName))

    /**
     * Returns the icon ID string for a tool given its raw tool name.
     * The name is lowercased and '-' is replaced by '_' before lookup.
     */
    fun toolNameToId(toolName: String): String {
        // Every explicit case below is written in lowercase with underscores to match this key.
        // For example, "Browser-Click" becomes "browser_click" and maps to "browser_action".
        val key = toolName.lowercase().replace('-', '_')

        // Explicit names win over the prefix rules. For example, "browser_open" yields
        // "open_external" although it also starts with "browser".
        return when (key) {
            // File read
            "read" -> "file_read"
            "list" -> "folder"

            // File edit
            "edit", "write", "apply_patch", "replace_all" -> "file_edit"

            // File search
            "ripgrep", "grep", "glob" -> "file_search"

            // Terminal & process
            "exec", "bash" -> "terminal"
            "process" -> "process"

            // Web (search + crawl + browser)
            "web_search" -> "search"
            "web_fetch" -> "web_fetch"
            "browser_open" -> "open_external"
            "browser_act", "browser_click", "browser_type", "browser_fill",
            "browser_press",
            -> "browser_action"

            // Image
            "image_generate", "image_edit" -> "image"
            "see_image" -> "see_image"

            // Video generation
            "video_generate_submit", "video_generate_status" -> "video"

            // Memory & reasoning
            "memory_search", "memory_get", "memory_flush",
            "reasoning", "reflection",
            -> "memory"
            "session_recall" -> "history"

            // Skills & plugins
            "skill", "skill_tool", "install_skill" -> "skill"
            "plugin", "mcp_call" -> "plugin"

            // Task, subagent & sessions
            "todowrite", "todoread", "task_create", "task_update",
            "task_list", "task_get",
            -> "task"
            "sessions_send", "sessions_spawn" -> "subagent"
            "sessions_history", "sessions_list" -> "sessions"

            // Agent team
            "create_agent", "remove_agent", "delete_agent",
            "list_agent", "invite_agent",
            -> "team"

            // Scheduling
            "cron" -> "clock"
            "get_time" -> "clock"
            "get_weather" -> "weather"
            "product_supplier_search" -> "supplier"
            "memory_dream" -> "memory_dream"

            // Messaging, user, time
            "ask_user", "permission" -> "ask_user"
            "present_files" -> "present_files"
            "get_location" -> "location"
            "compaction", "context_compact" -> "compaction"
            "max_turns_reached" -> "generic"

            // Prefix matches
            else -> when {
                // The prefix rules run in order: local_data, then listen or unlisten, then
                // browser. Only after those does the key go to ToolLabelFormatter's category,
                // whose id is always one that categoryToId produces. For example, "browser_scroll"
                // yields "web" and "local_data_query" yields "local_data".
                key.startsWith("local_data") -> "local_data"
                // "unlisten" does not start with "listen", so it needs its own test.
                key.startsWith("listen") || key.startsWith("unlisten") -> "listen"
                // Any other browser tool → web
                key.startsWith("browser") -> "web"
                // Fallback: use category mapping
                else -> categoryToId(ToolLabelFormatter.categoryOf(key))
            }
        }
    }

    /**
     * The scale is assigned on every call, 1f included, so a reused ImageView never keeps the
     * previous icon's scale.
     */
    fun bindIcon(imageView: ImageView, resId: Int) {
        imageView.setImageResource(resId)
        // scaleX and scaleY change only how the view is drawn, not its layout size, so
        // neighbouring views do not move.
        val scale = scaleForDrawable(resId)
        imageView.scaleX = scale
        imageView.scaleY = scale
    }
}

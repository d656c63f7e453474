/*
 * Classifies workspace directory paths by string handling alone. normalize trims whitespace and
 * trailing separators, segmentsOf splits on either slash kind, and two predicates inspect only the
 * last two segments: one for an automation timestamp folder under the root directory, one for an
 * agent's project folder. labelFor and isExcluded both normalize first and apply the same
 * predicates. Where either predicate matches, labelFor returns the default label and isExcluded
 * returns true. Nothing is shared between calls.
 */
package unnamed

/**
 * 用户工作区路径的纯逻辑解析工具。
 *
 * 只做字符串/路径段的判定。
 */
object WorkspacePathParser {

    /** 用户工作区根目录名。 */
    const val ROOT_DIR_NAME: String = "AccioWork"

    /** agent 配置目录固定存放 "project" 子目录。 */
    const val PROJECT_DIR_NAME: String = "project"

    /** 自动任务目录名（去掉 `automation-` 前缀后）的格式：`yyyy-MM-dd-HH-mm-ss[-SSS-hash]`。 */
    @JvmField
    val SESSION_DIR_PATTERN: Regex =
        Regex("""\d{4}-\d{2}-\d{2}-\d{2}-\d{2}-\d{2}(?:-\d{3}-[0-9a-f]{8})?""")

    /**
     * 取路径最后一段作为候选工作区名。空串 → 空串。
     * 自动去除首尾空白和尾部多余的 `/` 或 `\`。
     */
    @JvmStatic
    fun getLeafName(path: String?): String = leafNameOf(path)

    /**
     * 计算候选工作区展示标签。
     *
     * - 自动任务工作目录（`AccioWork/automation-<时间戳>`）→ 排除（返回 [defaultLabel]）。
     * - agent 配置目录（`<agentId>/project`）→ 排除（返回 [defaultLabel]）。
     * - 用户真实目录 → 取最后一段；为空则退化到 [defaultLabel]。
     */
    @JvmStatic
    fun labelFor(path: String?, agentId: String?, defaultLabel: String): String {
        // Normalizing first keeps a trailing separator from turning the leaf into an empty
        // segment.
        val normalized = normalize(path)
        if (normalized.isEmpty()) return defaultLabel
        if (isAutomationDir(normalized) || isAgentProjectDir(normalized, agentId)) return defaultLabel
        val leaf = leafNameOf(normalized)
        return leaf.ifEmpty { defaultLabel }
    }

    /**
     * 判断给定工作目录路径是否应从“用户可见候选项目”中排除。
     *
     * 空路径总是排除；此外排除两类：
     * 1. 自动任务工作目录：父目录名为 `AccioWork` 且子目录名（可带 `automation-` 前缀）符合时间戳格式
     * 2. agent 配置路径：子目录名为 `project` 且父目录名等于 `agentId`
     */
    @JvmStatic
    fun isExcluded(path: String?, agentId: String?): Boolean {
        val normalized = normalize(path)
        // Unlike labelFor, which substitutes the default label, an empty path counts as excluded
        // here.
        if (normalized.isEmpty()) return true
        return isAutomationDir(normalized) || isAgentProjectDir(normalized, agentId)
    }

    /* ---- internal helpers (visible for testing) ---- */

    internal fun leafNameOf(path: String?): String {
        val trimmed = normalize(path)
        if (trimmed.isEmpty()) return ""
        // Empty segments are dropped, so "a//b" yields "b".
        val segments = segmentsOf(trimmed)
        val last = segments.lastOrNull() ?: return ""
        return last
    }

    /**
     * Trimming runs before the anchored regex, so "a/b/ " becomes "a/b/" and then "a/b".
     */
    internal fun normalize(path: String?): String =
        path?.trim()?.replace(Regex("[/\\\\]+\$"), "") ?: ""

    internal fun isAgentProjectDir(path: String, agentId: String?): Boolean {
        val trimmedAgentId = agentId?.trim() ?: ""
        // A blank agentId disables this check entirely.
        if (trimmedAgentId.isEmpty()) return false
        val segments = segmentsOf(path)
        if (segments.size < 2) return false
        // Only agentId is trimmed. With agentId " x ", the path "w/x/project" matches, but "w/ x
        // /project" does not.
        return segments.last() == PROJECT_DIR_NAME && segments[segments.size - 2] == trimmedAgentId
    }

    internal fun isAutomationDir(path: String): Boolean {
        val segments = segmentsOf(path)
        val leaf = segments.lastOrNull().orEmpty()
        // For a single segment the index is -1; getOrNull gives null, so parent is empty and the
        // check fails.
        val parent = segments.getOrNull(segments.size - 2).orEmpty()
        if (parent != ROOT_DIR_NAME) return false
        // The prefix is optional, so a bare timestamp folder directly under the root also matches.
        val afterAutomation = leaf.removePrefix("automation-")
        return SESSION_DIR_PATTERN.matches(afterAutomation)
    }

    /** 按 `/` 或 `\` 切分路径，丢弃空段。 */
    internal fun segmentsOf(path: String): List<String> =
        path.split(Regex("[/\\\\]+")).filter { it.isNotEmpty() }
}

/*
 * Thins task tool steps across a list of ToolGroups. Task calls are grouped by the task id found
 * in their result JSON, and one call per task is kept while the rest are hidden. Each group is
 * then rebuilt without the hidden steps, and groups left empty are dropped. Other steps pass
 * through untouched.
 */
package unnamed

import com.galnetra.work.aichat.model.DisplayItem
import com.galnetra.work.aichat.model.ToolBlockStep
import com.alibaba.fastjson.JSON

import java.util.Collections
import java.util.IdentityHashMap

object TaskToolFilter {
    private val TASK_TOOL_NAMES = setOf("task_create", "task_update", "task_get")

    /**
     * 压缩 task 工具调用：同一 taskId 只保留最后一次有意义调用。
     * 优先级：task_update/task_get > task_create。
     */
    @Suppress("HardCodeString")
    fun filterTaskToolSteps(groups: List<DisplayItem.ToolGroup>): List<DisplayItem.ToolGroup> {
        // 聚合所有组内的 tool steps 做全局 task 决策
        val allTools = groups.flatMap { it.steps }.filterIsInstance<ToolBlockStep.Tool>()

        // Phase 1: 纯数据 — 按 taskId 分组
        val taskToolsByTaskId = linkedMapOf<String, MutableList<ToolBlockStep.Tool>>()
        for (tool in allTools) {
            if (ToolCallResolver.of(tool).name !in TASK_TOOL_NAMES) continue
            // A call is skipped and never hidden if its result lacks parseable JSON, a task object
            // or an id, or if the id is empty or "?".
            val taskId = runCatching {
                JSON.parseObject(tool.result?.content)
                    ?.getJSONObject("task")
                    ?.getString("id")
            }.getOrNull()?.takeIf { it.isNotEmpty() && it != "?" } ?: continue
            taskToolsByTaskId.getOrPut(taskId) { mutableListOf() }.add(tool)
        }

        // Phase 2: 纯数据 — 每组只保留最后一次有意义调用，产出折叠集合
        val hiddenTools = Collections.newSetFromMap(IdentityHashMap<ToolBlockStep, Boolean>())
        for (tasks in taskToolsByTaskId.values) {
            // For example, create, update, get for one task keeps the get, and create, create
            // keeps the second create.
            val keep = tasks.lastOrNull { ToolCallResolver.of(it).name in setOf("task_update", "task_get") }
                ?: tasks.last()
            // Compares by identity, like the hidden set itself, so only these exact objects are
            // hidden even when other steps are equal.
            tasks.forEach { if (it !== keep) hiddenTools.add(it) }
        }

        // Phase 3: 映射 — 逐组过滤，保持分组结构，去掉空组
        return groups.mapNotNull { group ->
            val visibleSteps = group.steps.filterNot { it is ToolBlockStep.Tool && it in hiddenTools }
            if (visibleSteps.isEmpty()) null else group.copy(steps = visibleSteps)
        }
    }
}

package unnamed

/**
 * 任务文件模型
 */
data class TaskFile(// 任务ID
    val id: String,// 任务主题
    val subject: String,// 任务描述
    val description: String,
    val activeForm: String? = null,// 任务状态
    val status: com.galnetra.work.aichat.components.tools.task.TaskStatus = com.galnetra.work.aichat.components.tools.task.TaskStatus.PENDING,// 依赖关系
    val blocks: List<String> = emptyList(),
    val blockedBy: List<String> = emptyList(),// 任务负责人
    val owner: String? = null
)

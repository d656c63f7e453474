/*
 * Represents a task tool call as a chat card and builds the styled title for its collapsible
 * header. renderTitle takes the status icon, label and colors from TaskStatusStyle.styleFor and
 * the prefix from toolLabel, so the title depends on both the tool name and the task's status.
 */
package com.galnetra.work.aichat.components.tools.task

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan

import com.galnetra.android.app.R
import com.galnetra.work.aichat.model.ChatItem

import unnamed.TaskFile

/**
 * 任务卡片条目 — TaskCreate、TaskGet、TaskUpdate。
 *   - task：任务模型
 *   - toolName：task_create / task_get / task_update
 *   - message：可选的提示文本
 */
data class TaskCardItem(
    val task: TaskFile,
    val toolName: String,
    val message: String? = null,
) : ChatItem() {
    override val cardType: String = "task_card"
    override val cardSource: String = "cot"

    /**
     * Any tool name other than these three falls back to "Task", including the same names in a
     * different case.
     */
    val toolLabel: String get() = when (toolName) {
        "task_create" -> "TaskCreate"
        "task_get" -> "TaskGet"
        "task_update" -> "TaskUpdate"
        else -> "Task"
    }

    val isTaskUpdate: Boolean get() = toolName == "task_update"

    /** 标题文本 */
    fun renderTitle(context: Context): Spanned {
        val gg = task
        val ss = TaskStatusStyle.styleFor(gg.status)
        val builder = SpannableStringBuilder()
        builder.append("$toolLabel ")
        // start is taken after the tool label and its trailing space, so for "task_get" the
        // colored run begins at index 8.
        val start = builder.length
        builder.append("${ss.icon} ${context.getString(ss.labelRes).lowercase()}")
        builder.setSpan(ForegroundColorSpan(ss.textColor), start, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.append(" #${gg.id} ${gg.subject}")
        if (isTaskUpdate) {
            builder.append(" ")
            val us = builder.length
            builder.append(context.getString(R.string.work_task_updated))
            builder.setSpan(ForegroundColorSpan(0xFFD97706.toInt()), us, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        return builder
    }
}

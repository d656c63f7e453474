/*
 * Defines the four task states and parses a status string into one of them without regard to case.
 */
package com.galnetra.work.aichat.components.tools.task

/** 任务状态枚举 */
enum class TaskStatus {
    PENDING,
    IN_PROGRESS,
    PAUSED,
    COMPLETED;

    companion object {
        /**
         * Unknown text maps to PENDING, so "IN_PROGRESS" gives IN_PROGRESS but "done" gives
         * PENDING.
         */
        fun fromValue(value: String): TaskStatus = when (value.lowercase()) {
            "pending" -> PENDING
            "in_progress" -> IN_PROGRESS
            "paused" -> PAUSED
            "completed" -> COMPLETED
            else -> PENDING
        }
    }
}

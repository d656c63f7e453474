/*
 * Maps each task status to its display settings: a symbol, a label string resource and four
 * colors. The map is built when the object is first used, and every color is resolved once through
 * AppUtils.getColorSafe into a plain int. styleFor looks entries up and falls back to the pending
 * entry when a status has no key.
 */
package com.galnetra.work.aichat.components.tools.task

import androidx.annotation.ColorInt
import androidx.annotation.StringRes

import com.galnetra.android.app.R

import unnamed.AppUtils

/**
 * 任务状态 → 视觉配置（图标 / 文案 / 配色）的映射；
 * 配色在初始化时通过 [AppUtils.getColorSafe] 读取。
 */
object TaskStatusStyle {

    /** 每个枚举态的视觉配置。 */
    data class StatusConfig(
        val icon: String,
        @StringRes val labelRes: Int,
        @ColorInt val textColor: Int,
        @ColorInt val bgColor: Int,
        @ColorInt val dotColor: Int,
        @ColorInt val borderColor: Int,
    )

    /**
     * PENDING, IN_PROGRESS, PAUSED and COMPLETED are the keys. PENDING must stay in the map,
     * because the non-null assertion in styleFor depends on it for every unmapped status.
     */
    private val configs: Map<TaskStatus, StatusConfig> = run {
        /**
         * The blue and warning resources each serve as both text and dot color of their status, so
         * they are named once here.
         */
        val blue = R.color.work_blue
        val warn = R.color.work_warning
        /**
         * Each entry resolves its colors as it is created, so a config keeps the color values read
         * at that moment rather than looking them up again on later calls.
         */
        mapOf(
            TaskStatus.PENDING to StatusConfig(
                icon = "○",
                labelRes = R.string.work_task_status_pending,
                textColor = AppUtils.getColorSafe(R.color.work_on_muted),
                bgColor = AppUtils.getColorSafe(R.color.work_surface_subtle),
                dotColor = AppUtils.getColorSafe(R.color.work_on_subtle),
                borderColor = AppUtils.getColorSafe(R.color.work_outline_subtle),
            ),
            TaskStatus.IN_PROGRESS to StatusConfig(
                icon = "◑",
                labelRes = R.string.work_task_status_in_progress,
                textColor = AppUtils.getColorSafe(blue),
                bgColor = AppUtils.getColorSafe(R.color.work_blue_container),
                dotColor = AppUtils.getColorSafe(blue),
                borderColor = AppUtils.getColorSafe(R.color.work_blue_outline),
            ),
            TaskStatus.PAUSED to StatusConfig(
                icon = "⏸",
                labelRes = R.string.work_task_status_paused,
                textColor = AppUtils.getColorSafe(warn),
                bgColor = AppUtils.getColorSafe(R.color.work_warning_container),
                dotColor = AppUtils.getColorSafe(warn),
                borderColor = AppUtils.getColorSafe(R.color.work_warning_outline),
            ),
            TaskStatus.COMPLETED to StatusConfig(
                icon = "✓",
                labelRes = R.string.work_task_status_completed,
                textColor = AppUtils.getColorSafe(R.color.work_success),
                bgColor = AppUtils.getColorSafe(R.color.work_success_container),
                dotColor = AppUtils.getColorSafe(R.color.work_success_bright),
                borderColor = AppUtils.getColorSafe(R.color.work_success_outline),
            ),
        )
    }

    /**
     * 按状态取视觉配置；未配置的状态回退到 PENDING 的配置。
     */
    fun styleFor(status: TaskStatus): StatusConfig =
        configs[status] ?: configs[TaskStatus.PENDING]!!
}

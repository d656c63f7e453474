/*
 * Implementations turn an Android Context and a RoundEndNotificationContext into the
 * PendingIntent, via the single create method.
 */
package com.galnetra.work.sdk.aichat.notification

import android.app.PendingIntent
import android.content.Context
import unnamed.RoundEndNotificationContext

/**
 * 本轮结束通知的 [android.app.PendingIntent] 提供者。
 */
interface RoundEndContentIntentProvider {
    fun create(context: Context, notificationContext: RoundEndNotificationContext): PendingIntent
}

package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.galnetra.work.sdk.aichat.notification.RoundEndContentIntentProvider
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import unnamed.RoundEndNotificationContext as RouteContext
import com.taobao.orange.OrangeConfig

import java.util.Locale

/**
 * Shows a notification when an AI chat round ends with status `ok`, if enabled by the Orange switch.
 * Clicking the notification uses RoundEndContentIntentProvider to open the matching conversation.
 */
object AiRoundEndNotifier {

    const val CHANNEL_ID = "accio_ai_round_end"

    const val CHANNEL_NAME = "AI Chat Replies"

    /**
     * Added to a string hash. The Int sum may wrap on overflow, and any resulting value still
     * works as an id.
     */
    const val NOTIFICATION_ID_BASE = 20000

    // Notification switch from Orange, in the remote_control namespace, key
    // `vps_task_completion_notification_enabled`; default ON, and on read failure notify anyway.
    const val REMOTE_CONTROL_GROUP = "accio_remote_control"

    const val NOTIFICATION_ENABLED_KEY = "vps_task_completion_notification_enabled"

    /**
     * Default passed to Orange when the key is unset. Any value other than "false" keeps
     * notifications on.
     */
    const val DEFAULT_ENABLED = "true"

    fun createChannel(context: Context) {
        // Channels exist only from API 26 (O). Below that, nothing is created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            // If getSystemService returns null, no channel is created and no error is raised.
            val nm = context.getSystemService(NotificationManager::class.java)
            nm?.createNotificationChannel(channel)
        }
    }

    /** Values provided by the host through [configure]. */
    var appContext: Context? = null
    /**
     * Stays 0 until configure supplies the small icon.
     */
    var iconRes: Int = 0
    var contentIntentProvider: RoundEndContentIntentProvider? = null

    /**
     * Called by the host to inject the context, icon and click-to-jump strategy, and to create the channel.
     *
     * @param contentIntentProvider builds the click PendingIntent from the notification payload ([RouteContext]).
     */
    fun configure(
        context: Context,
        iconRes: Int,
        contentIntentProvider: RoundEndContentIntentProvider,
    ) {
        this.appContext = context
        this.iconRes = iconRes
        this.contentIntentProvider = contentIntentProvider
        // Runs on every configure call. Android allows the same channel ID to be created again.
        createChannel(context)
    }

    /** Read the switch from Orange; default from [DEFAULT_ENABLED]; on exception the switch counts as enabled. */
    fun isEnabled(): Boolean =
        parseEnabledFlag(
            runCatching {
                // runCatching turns any exception into null, and parseEnabledFlag treats null as
                // enabled.
                OrangeConfig.getInstance().getConfig(
                    REMOTE_CONTROL_GROUP,
                    NOTIFICATION_ENABLED_KEY,
                    DEFAULT_ENABLED
                )
            }.getOrNull()
        )

    /**
     * An AI round just ended: decide whether to notify based on [status].
     *
     * - `status == ok` and the switch is enabled → show the notification (a blank [agentId] is passed as null).
     * - Otherwise → nothing is shown.
     */
    fun notifyRoundEnd(
        conversationId: String,
        linkType: RcLinkType,
        agentId: String?,
        status: String,
        title: String?,
    ) {
        // Returns silently when status is not exactly "ok" (case-sensitive) or the switch is off.
        // It also returns when configure has not run.
        if (status != "ok" || !isEnabled()) return
        val ctx = appContext ?: return
        val sessionId = agentId?.takeUnless { it.isBlank() }
        showNotification(
            context = ctx,
            routeContext = RouteContext(conversationId, linkType, sessionId, title)
        )
    }

    /** Only an explicit "false" (trimmed, case-insensitive) disables the notification. */
    fun parseEnabledFlag(raw: String?): Boolean =
        raw?.trim()?.toString()?.lowercase() != "false"

    fun showNotification(context: Context, routeContext: RouteContext) {
        // A null or blank title falls back to "Accio AI".
        val shownTitle = routeContext.title?.takeUnless { it.isBlank() }
            ?: "Accio AI"
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(iconRes)
            .setContentTitle(shownTitle)
            .setContentText("AI 回复已完成")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        // Without a provider, no content intent is set, so tapping the notification opens nothing.
        contentIntentProvider?.let {
            builder.setContentIntent(it.create(context, routeContext))
        }
        val notification = builder.build()
        // Same conversationId+linkType replaces itself; different conversations stack
        val notificationId =
            NOTIFICATION_ID_BASE + "${routeContext.linkType.name}:${routeContext.conversationId}".hashCode()
        try {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
        } catch (_: SecurityException) {
            // Notification permission not granted; ignore
        }
    }

}

package unnamed

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.nirvana.core.bus.route.RouteConfig

/**
 * Opens the IM talking page (the "atmTalking" route) with a supplier account, either plainly by
 * its aliId or for a sourcing chat with the distributed chat token. Returns false when the page
 * could not be opened (no activity, blank target, routing failure).
 */
object PageOpener {
    private const val TALKING_URL = "enalibaba://atmTalking"

    fun openChat(context: Context, aliId: String): Boolean {
        if (aliId.isBlank()) return false
        return jump(context, "$TALKING_URL?targetAliId=${Uri.encode(aliId)}")
    }

    fun openPage(activity: Activity, aliId: String): Boolean = openChat(activity, aliId)

    fun openChat(context: Context, intent: WorkSourcingChatIntent, target: SourcingChatTarget): Boolean {
        if (target.targetAliId.isBlank()) return false
        val url = TALKING_URL +
            "?chatToken=${Uri.encode(target.chatToken)}" +
            "&productId=${Uri.encode(intent.productId)}" +
            "&targetAliId=${Uri.encode(target.targetAliId)}" +
            "&fromPage=${Uri.encode(intent.fromPage)}"
        return jump(context, url)
    }

    private fun jump(context: Context, url: String): Boolean {
        val activity = context as? Activity ?: return false
        return try {
            RouteConfig.getInstance().getRouteApi().jumpPage(activity, url)
            true
        } catch (e: Exception) {
            DplLogger.logDebug("AccioWork-PageOpener", "open chat failed: ${e.message}")
            false
        }
    }
}

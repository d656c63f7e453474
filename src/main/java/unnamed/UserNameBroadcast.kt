/*
 * Defines one in-app broadcast for username changes. Senders post it through
 * LocalBroadcastManager. Receivers register with createIntentFilter and confirm the action with
 * isUserNameUpdated, which is false for a null intent.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

object UserNameBroadcast {
    const val ACTION_USER_NAME_UPDATED = "com.galnetra.android.intent.action.USER_NAME_UPDATED"

    @JvmStatic
    fun createIntentFilter(): IntentFilter {
        return IntentFilter(ACTION_USER_NAME_UPDATED)
    }

    @JvmStatic
    fun isUserNameUpdated(intent: Intent?): Boolean {
        return intent?.action == ACTION_USER_NAME_UPDATED
    }

    @JvmStatic
    fun sendUserNameUpdated(context: Context) {
        // The application context ties the lookup to the process-wide manager. Only receivers
        // registered with that same manager get the intent.
        LocalBroadcastManager.getInstance(context.applicationContext)
            .sendBroadcast(Intent(ACTION_USER_NAME_UPDATED))
    }
}

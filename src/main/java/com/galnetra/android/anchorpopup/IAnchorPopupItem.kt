package com.galnetra.android.anchorpopup

import android.alibaba.member.authlife.LoginCancelListener
import android.alibaba.member.base.MemberInterface
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.annotation.DrawableRes

import androidx.fragment.app.FragmentActivity

import unnamed.AccountListener
import unnamed.DplLogger

/**
 * Interface for custom anchor popup items, with default implementations
 */
interface IAnchorPopupItem {
    val context: Context
    val type: String
    val title: String

    @get:DrawableRes
    val iconRes: Int

    /**
     * Default implementation: always visible
     * Override this in your item class to add conditions
     *
     * @return true to show the item, false to hide
     */
    val isVisible: Boolean
        get() = true

    fun onItemClick()
    
    /**
     * Handle activity result for this item
     * Default implementation: not handled
     *
     * @param requestCode The request code
     * @param resultCode The result code
     * @param data The returned data
     * @return true if the result was handled, false otherwise
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false leaves the result for other handlers.
        return false
    }
    
    /**
     * Execute callback if user is logged in, otherwise show login popup
     * After successful login, execute the callback automatically
     *
     * @param callback The callback to execute after login
     */
    fun checkLoginAndExecute(callback: () -> Unit) {
        // When logged in, the callback runs synchronously on the caller's thread.
        if (MemberInterface.getInstance().isLoggedIn()) {
            // User is logged in, execute callback immediately
            callback.invoke()
        } else {
            // User not logged in, show login popup and wait
            promptLoginThenExecute(callback)
        }
    }

    /**
     * Helper function to prompt login and execute callback
     */
    private fun promptLoginThenExecute(callback: () -> Unit) {
        val itemContext = context
        // Login needs a live FragmentActivity. Otherwise the callback is dropped and only logged.
        val activity = (itemContext as? FragmentActivity) ?: let {
            DplLogger.logDebug("IAnchorPopupItem", "Context is not FragmentActivity or is destroyed")
            return
        }
        
        if (activity.isDestroyed) {
            DplLogger.logDebug("IAnchorPopupItem", "Context is not FragmentActivity or is destroyed")
            return
        }
        
        // Posting to the main looper runs the callback on the UI thread, whichever thread reports
        // the login.
        val handler = Handler(Looper.getMainLooper())
        
        // Create listeners
        lateinit var loginCancelListener: LoginCancelListener
        val accountListener = object : AccountListener() {
            private fun runIfSuccess(isSuccess: Boolean, task: () -> Unit) {
                if (isSuccess) {
                    task()
                    DplLogger.logInfo("IAnchorPopupItem", "Login success, executing callback")
                }
            }

            // This listener fires once. It unregisters after the first login result, whether or
            // not it succeeded. The callback runs only on success, and only if the activity was
            // not destroyed when the result arrived.
            override fun onAccountLogin(aliId: String?, loginId: String?, isSuccess: Boolean) {
                DplLogger.logInfo("IAnchorPopupItem", "onAccountLogin: $isSuccess")
                if (activity.isDestroyed) {
                    MemberInterface.getInstance().unregisterAccountListener(this)
                    MemberInterface.getInstance().unregisterLoginCancelListener(loginCancelListener)
                    return
                }
                handler.post {
                    runIfSuccess(isSuccess, callback)
                }
                MemberInterface.getInstance().unregisterAccountListener(this)
                MemberInterface.getInstance().unregisterLoginCancelListener(loginCancelListener)
            }

            // A logout also ends the wait, and the callback is not run.
            override fun onAccountLogout(aliId: String?, loginId: String?) {
                MemberInterface.getInstance().unregisterAccountListener(this)
                MemberInterface.getInstance().unregisterLoginCancelListener(loginCancelListener)
                DplLogger.logInfo("IAnchorPopupItem", "onAccountLogout")
            }
        }
        
        loginCancelListener = object : LoginCancelListener {
            // Cancelling removes both listeners, so a later login will not run this callback.
            override fun onLoginCancel() {
                DplLogger.logInfo("IAnchorPopupItem", "onLoginCancel")
                MemberInterface.getInstance().unregisterAccountListener(accountListener)
                MemberInterface.getInstance().unregisterLoginCancelListener(this)
            }
        }
        
        // Register listeners
        MemberInterface.getInstance().registerAccountListener(accountListener)
        // Both listeners are registered before startLogin so that a result reported straight away
        // is not missed.
        MemberInterface.getInstance().registerLoginCancelListener(loginCancelListener)
        
        // Show login
        MemberInterface.getInstance().startLogin(itemContext)
    }
}

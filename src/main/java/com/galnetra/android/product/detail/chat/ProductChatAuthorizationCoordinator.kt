/*
 * Connects the app's member login and a connector binding check to the shared product-chat
 * authorization flow. `authorize` reads the current login state and gives the flow two steps. One
 * step opens login from the given context. The other calls
 * `ConnectorAuthCoordinator.checkAlibabaBinding`. `requestLogin` registers an account listener, a
 * login-cancel listener and app-wide activity lifecycle callbacks before it starts login.
 * Whichever of them fires first reports the result and removes all three.
 */
package com.galnetra.android.product.detail.chat

import android.alibaba.member.authlife.LoginCancelListener
import android.alibaba.member.base.MemberInterface
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.galnetra.work.sdk.auth.ConnectorAuthCoordinator
import java.util.concurrent.atomic.AtomicBoolean
import unnamed.AccountListener

internal object ProductChatAuthorizationCoordinator {
    /**
     * One flow instance is shared by every caller, so a second `authorize` made while a run is
     * pending gets false at once.
     */
    private val flow = ProductChatAuthorizationFlow()

    fun authorize(context: Context, onDone: (Boolean) -> Unit) {
        flow.authorize(
            isLoggedIn = MemberInterface.getInstance().isLoggedIn(),
            requestLogin = { callback -> requestLogin(context, callback) },
            requestConnectorAuthorization = { callback ->
                ConnectorAuthCoordinator.checkAlibabaBinding(context, callback)
            },
            onDone = onDone,
        )
    }

    private fun requestLogin(context: Context, onDone: (Boolean) -> Unit) {
        val activity = context as? Activity
        // A non-Activity context, or an activity already finishing or destroyed, cannot host
        // login, so the step fails without registering any listener.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            onDone(false)
            return
        }

        val memberInterface = MemberInterface.getInstance()
        // Guards against reporting the result more than once.
        val finished = AtomicBoolean(false)

        // These are lateinit so `complete` can refer to all three; it can only run after they are
        // assigned and registered.
        lateinit var authListener: AccountListener
        lateinit var cancelListener: LoginCancelListener
        lateinit var lifecycleCallbacks: Application.ActivityLifecycleCallbacks

        // Detaches all listeners and reports the login outcome exactly once.
        fun complete(authorized: Boolean) {
            if (!finished.compareAndSet(false, true)) return
            memberInterface.removeAuthLifecycleListener(authListener)
            memberInterface.removeLoginCancelListener(cancelListener)
            activity.application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
            onDone(authorized)
        }

        authListener = object : AccountListener() {
            override fun onAccountLogin(aliId: String?, loginId: String?, success: Boolean) {
                // Login counts only if it succeeded and the activity that started it has not been
                // destroyed.
                complete(success && !activity.isDestroyed)
            }

            override fun onAccountLogout(aliId: String?, loginId: String?) {
                complete(false)
            }
        }

        cancelListener = LoginCancelListener { complete(false) }

        lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

            override fun onActivityStarted(activity: Activity) = Unit

            override fun onActivityResumed(activity: Activity) = Unit

            override fun onActivityPaused(activity: Activity) = Unit

            override fun onActivityStopped(activity: Activity) = Unit

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(destroyedActivity: Activity) {
                // The callbacks fire for every activity in the application, so only destruction of
                // the activity that started login ends the attempt.
                if (destroyedActivity === activity) {
                    complete(false)
                }
            }
        }

        // Registration comes before `startLogin`, so a result delivered during that call still
        // reaches `complete`.
        memberInterface.addAuthLifecycleListener(authListener)
        memberInterface.addLoginCancelListener(cancelListener)
        activity.application.registerActivityLifecycleCallbacks(lifecycleCallbacks)

        try {
            memberInterface.startLogin(activity)
        } catch (e: Throwable) {
            // Any failure to start login is reported as false, and `complete` removes the
            // listeners that were just added.
            complete(false)
        }
    }
}

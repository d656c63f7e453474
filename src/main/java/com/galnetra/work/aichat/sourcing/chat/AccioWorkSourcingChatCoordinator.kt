/*
 * Opens a supplier chat only after the user's connector authorization has been confirmed, by two
 * routes. authorizeThenOpenChat checks the intent's ids and the Alibaba binding, then fetches a
 * chat target on a background job and passes it to PageOpener. open1688Chat runs in the activity's
 * lifecycle scope: it makes sure an ali1688 account is usable, asking for authorization when none
 * is, then calls Ali1688Chat.open and turns each result into a toast or a login prompt. The shared
 * openingActivities set stops a second opening from starting on the same activity. After each
 * suspension the code checks canOpenChat again, because the page or the owner may have changed
 * meanwhile.
 */
package com.galnetra.work.aichat.sourcing.chat

import android.alibaba.member.base.MemberInterface
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.nirvana.core.async.TaskFactory
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.galnetra.android.app.R
import com.galnetra.work.connectors.awaitPageResumed
import com.galnetra.work.sdk.ali1688.Ali1688Chat
import com.galnetra.work.sdk.auth.ConnectorAuthCoordinator
import com.galnetra.work.sdk.auth.ConnectorBoundAccount
import com.galnetra.work.session.AccioWorkServices
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import unnamed.AccioDPLToast
import unnamed.ConnectorAccountRepository
import unnamed.PageOpener
import unnamed.SourcingChatRequestClient
import unnamed.SourcingChatTarget
import unnamed.WorkSourcingChatIntent

internal object AccioWorkSourcingChatCoordinator {

    /**
     * One client is held by the object and reused by every openChatAsync call.
     */
    private val requestClient = SourcingChatRequestClient()

    // Activities that already have a 1688 chat opening in progress.
    private val openingActivities = mutableSetOf<Activity>()

    /**
     * A null context returns at once without calling onFinished. Every other path calls onFinished
     * once, either directly or through openChatAsync.
     */
    fun authorizeThenOpenChat(
        context: Context?,
        intent: WorkSourcingChatIntent,
        onFinished: (() -> Unit)? = null
    ) {
        if (context == null) {
            return
        }
        if (intent.supplierAliId.isBlank() || intent.productId.isBlank()) {
            AccioDPLToast.showText(context, context.getString(R.string.work_error_unknown))
            onFinished?.invoke()
            return
        }
        // The binding check needs an Activity. A context that does not wrap one, such as an
        // application context, gets the auth-open-failed toast instead.
        val activity = findActivity(context)
        if (activity != null) {
            ConnectorAuthCoordinator.checkAlibabaBinding(activity) { authorized ->
                if (authorized) {
                    openChatAsync(context, intent, onFinished)
                } else {
                    onFinished?.invoke()
                }
            }
        } else {
            AccioDPLToast.showText(context, context.getString(R.string.work_alibaba_auth_open_failed))
            onFinished?.invoke()
        }
    }

    fun prefetchBindingStatus(context: Context?) {
        ConnectorAuthCoordinator.prefetchBindingStatus(context)
    }

    fun checkAuthorizationStatus(
        context: Context?,
        onDone: (Boolean) -> Unit
    ) {
        ConnectorAuthCoordinator.checkAlibabaBinding(
            context = context,
            onDone = onDone
        )
    }

    /**
     * Returns true only when a usable ali1688 account exists, either already or after an
     * authorization that a fresh query confirms. A null from query1688Accounts means that failure
     * has already been reported, so this method just returns false.
     */
    private suspend fun ensure1688Binding(
        activity: ComponentActivity,
        repository: ConnectorAccountRepository,
        canOpenChat: () -> Boolean
    ): Boolean {
        val accounts = query1688Accounts(activity, repository, canOpenChat) ?: return false
        // The query suspended, so the page or the owner may have changed since it started.
        if (!canOpenChat()) {
            return false
        }
        if (accounts.any { it.usable }) {
            return true
        }

        // The binding-required toast shows only when there is no account at all. Accounts that
        // exist but are unusable go straight to authorization with no toast.
        if (accounts.isEmpty()) {
            AccioDPLToast.showText(
                activity,
                activity.getString(R.string.work_sourcing_1688_binding_required)
            )
        }
        // Turns the authorization callback into a suspension. The isActive check stops a resume
        // after cancellation or a second resume.
        val result = suspendCancellableCoroutine<ConnectorAuthCoordinator.AuthorizationResult> { continuation ->
            ConnectorAuthCoordinator.authorize1688(
                activity = activity,
                connectorId = null,
                canPresent = canOpenChat
            ) { authorization ->
                if (continuation.isActive) {
                    continuation.resume(authorization)
                }
            }
        }
        // On Canceled the method returns here, before it waits for the page to resume.
        if (result == ConnectorAuthCoordinator.AuthorizationResult.Canceled) {
            return false
        }
        // Authorization may take the user off this page, so the method suspends here before
        // checking canOpenChat again.
        activity.lifecycle.awaitPageResumed()
        if (!canOpenChat()) {
            return false
        }

        return when (result) {
            is ConnectorAuthCoordinator.AuthorizationResult.Success -> {
                val returnedConnectorId = result.connectorId
                val refreshedAccounts = query1688Accounts(activity, repository, canOpenChat) ?: return false
                if (!canOpenChat()) {
                    return false
                }
                // If authorization returned connectorId "c1", only a usable account whose
                // connectorId is "c1" counts. A null id accepts any usable account.
                if (refreshedAccounts.any {
                        it.usable && (returnedConnectorId == null || it.connectorId == returnedConnectorId)
                    }
                ) {
                    // Connected authorizations are refreshed only after the new binding is
                    // confirmed.
                    AccioWorkServices.linkCoordinator.refreshConnectedAuthorizations(provider = "ali1688")
                    true
                } else {
                    AccioDPLToast.showText(
                        activity,
                        activity.getString(R.string.work_binding_status_unconfirmed)
                    )
                    false
                }
            }
            is ConnectorAuthCoordinator.AuthorizationResult.Failed -> {
                AccioDPLToast.showText(activity, result.message)
                false
            }
            ConnectorAuthCoordinator.AuthorizationResult.Canceled -> false
        }
    }

    /**
     * Returns the ali1688 accounts, or null if the refresh threw. Cancellation is rethrown so it
     * cancels the caller instead of showing up as a failure toast.
     */
    private suspend fun query1688Accounts(
        activity: Activity,
        repository: ConnectorAccountRepository,
        canOpenChat: () -> Boolean
    ): List<ConnectorBoundAccount>? {
        return try {
            withContext(Dispatchers.IO) {
                repository.refreshAccounts().filter { it.provider == "ali1688" }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The toast is skipped when the chat could no longer be shown, for example after the
            // page paused or the owner changed.
            if (canOpenChat()) {
                AccioDPLToast.showText(
                    activity,
                    activity.getString(R.string.work_binding_status_unconfirmed)
                )
            }
            null
        }
    }

    /**
     * Does nothing but call onFinished when the context has no ComponentActivity or the activity
     * is finishing or destroyed.
     */
    fun open1688Chat(
        context: Context,
        havanaId: Long,
        offerId: String? = null,
        canPresent: () -> Boolean,
        onFinished: () -> Unit
    ) {
        val activity = findActivity(context) as? ComponentActivity
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            onFinished()
            return
        }
        activity.lifecycleScope.launch {
            // add returns false when the activity is already in the set, so a second call for the
            // same activity finishes at once without opening anything.
            if (!openingActivities.add(activity)) {
                onFinished()
                return@launch
            }
            try {
                val repository = ConnectorAccountRepository(activity)
                // The owner key is captured once here so that canOpenChat can detect a later
                // change of owner.
                val binding = repository.ownerKey()

                // The chat may only be presented while the page is resumed and the signed-in owner is unchanged.
                fun canOpenChat(): Boolean {
                    return !activity.isFinishing &&
                        !activity.isDestroyed &&
                        activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                        canPresent() &&
                        repository.ownerKey() == binding
                }

                if (!canOpenChat()) {
                    return@launch
                }
                // With no owner key, the login prompt is started instead of checking bindings.
                if (binding == null) {
                    openChatNow()
                    return@launch
                }
                if (!ensure1688Binding(activity, repository, ::canOpenChat)) {
                    return@launch
                }
                // canOpenChat is passed along so that Ali1688Chat can check it again before
                // presenting the chat.
                when (Ali1688Chat.open(activity, havanaId, offerId, ::canOpenChat)) {
                    Ali1688Chat.Result.OPENED -> Unit
                    // Needing a login leads to the same login prompt as a missing owner key.
                    Ali1688Chat.Result.LOGIN_REQUIRED -> openChatNow()
                    Ali1688Chat.Result.AUTHORIZATION_REQUIRED ->
                        AccioDPLToast.showText(
                            context,
                            context.getString(R.string.work_alibaba_auth_status_not_authorized)
                        )
                    Ali1688Chat.Result.SELLER_NOT_FOUND,
                    Ali1688Chat.Result.FAILED ->
                        AccioDPLToast.showText(
                            context,
                            context.getString(R.string.work_error_unknown)
                        )
                    Ali1688Chat.Result.CANCELLED -> Unit
                }
            } finally {
                openingActivities.remove(activity)
                onFinished()
            }
        }
    }

    /**
     * Starts the member login with a bundle whose "scene" value is "1688ChatNow".
     */
    private fun openChatNow() {
        MemberInterface.getInstance().startLogin(
            Bundle().apply { putString("scene", "1688ChatNow") }
        )
    }

    /**
     * Follows baseContext down through the ContextWrapper chain and returns the first Activity it
     * finds. It returns null once a context is not a ContextWrapper.
     */
    private fun findActivity(context: Context): Activity? {
        var currentContext: Context? = context
        while (currentContext is ContextWrapper) {
            if (currentContext is Activity) {
                return currentContext
            }
            currentContext = currentContext.baseContext
        }
        return null
    }

    /**
     * Fetches the chat target on a TaskFactory job using the intent's supplier, product and
     * company ids. onFinished is called after either the success or the error callback.
     */
    private fun openChatAsync(
        context: Context,
        intent: WorkSourcingChatIntent,
        onFinished: (() -> Unit)? = null
    ) {
        TaskFactory.forJob {
            requestClient.fetchTarget(
                intent.supplierAliId,
                intent.productId,
                intent.companyId
            )
        }
            .onSuccess { target: SourcingChatTarget? ->
                if (target == null || !PageOpener.openChat(context, intent, target)) {
                    // A null target and PageOpener.openChat returning false both lead to the
                    // generic error toast.
                    AccioDPLToast.showText(context, context.getString(R.string.work_error_unknown))
                }
                onFinished?.invoke()
            }
            .onError { error: Exception? ->
                val errorMessage = error?.message
                // An error that is null, or whose message is null, "" or "  ", falls back to the
                // generic unknown-error string. Otherwise the error's own message is shown.
                val message = if (errorMessage.isNullOrBlank()) {
                    context.getString(R.string.work_error_unknown)
                } else {
                    errorMessage
                }
                AccioDPLToast.showText(context, message)
                onFinished?.invoke()
            }
            .execute()
    }
}

/*
 * Runs connector authorization on top of a live Activity and reports the outcome as an
 * AuthorizationResult. authorize checks the provider and the account owner, then opens a web page
 * Intent that carries a ResultReceiver. The page reports back through sendResultToReceiver, and
 * the receiver maps the result code to an AuthorizationResult. checkAlibabaBinding fetches the
 * channel status first, authorizes only when the channel is unbound, then polls
 * confirmAlibabaAccess to confirm. The owner key is captured at the start and checked again at
 * each step, so a change of account turns the outcome into Canceled or false.
 */
package com.galnetra.work.sdk.auth

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import androidx.annotation.MainThread
import android.nirvana.core.async.TaskFactory
import com.galnetra.android.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AlibabaAuthSheet
import unnamed.CallbackRegistry
import unnamed.ConnectorAccountRepository
import unnamed.GatewayClient
import unnamed.showAppToast

/**
 * 在执行请求的 Activity 前提下，按 provider 登记/拉起授权。
 */
internal object ConnectorAuthCoordinator {
    /**
     * Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so 1 keeps a failure distinct from both
     * codes that the receiver maps.
     */
    private const val RESULT_FAILED = 1
    /**
     * These extra keys are written by sendResultToReceiver and read back by the receiver in
     * launchAuthorization, so both sides must use the same strings.
     */
    private const val EXTRA_RECEIVER = "connectorAuthorizationResultReceiver"
    private const val EXTRA_CONNECTOR_ID = "connectorId"
    private const val EXTRA_MESSAGE = "message"

    sealed interface AuthorizationResult {
        data class Success(val connectorId: String?) : AuthorizationResult
        data class Failed(val message: String) : AuthorizationResult
        object Canceled : AuthorizationResult
    }

    /**
     * SupervisorJob keeps one failed confirm loop from cancelling the others. Main.immediate runs
     * onDone on the main thread, where the rest of this object's state is touched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the onDone callbacks of binding checks that are in progress, and notifyListeners
     * delivers one Boolean to them.
     */
    private val callbacks = CallbackRegistry<(Boolean) -> Unit>()
    /**
     * Activities that have an authorization in flight. A second request on the same Activity is
     * answered with Canceled until complete removes it.
     */
    private val activeActivities = mutableSetOf<Activity>()

    @JvmStatic
    fun authorize(
        activity: Activity,
        provider: String,
        connectorId: String? = null,
        title: String = "1688",
        requiresIsolatedSession: Boolean = false,
        canPresent: () -> Boolean = { true },
        onResult: (AuthorizationResult) -> Unit,
    ) {
        // Public entry point that always passes false for checkSsoBindingResult; only
        // authorize1688 passes true.
        authorize(activity, provider, connectorId, title, requiresIsolatedSession, canPresent, false, onResult)
    }

    private fun authorize(
        activity: Activity,
        provider: String,
        connectorId: String?,
        title: String,
        requiresIsolatedSession: Boolean,
        canPresent: () -> Boolean,
        checkSsoBindingResult: Boolean,
        onResult: (AuthorizationResult) -> Unit,
    ) {
        val repository = ConnectorAccountRepository(activity)
        val owner = repository.ownerKey()
        // Built before the provider check so the unknown-provider path and every launch failure
        // report the same localized message.
        val failure = AuthorizationResult.Failed(activity.getString(R.string.sdk_work_alibaba_auth_open_failed))
        when (provider) {
            "alibaba", "ali1688" -> {
                if (owner == null || activity.isFinishing || activity.isDestroyed) {
                    onResult(failure)
                    return
                }
                // add returns false when this Activity is already in the set, which rejects an
                // overlapping flow.
                if (!activeActivities.add(activity)) {
                    onResult(AuthorizationResult.Canceled)
                    return
                }
                // complete can be reached from the receiver, the consent sheet's cancel, the
                // isolation check or a startActivity failure. This flag lets only the first call
                // report and release the Activity.
                var finished = false
                fun complete(r: AuthorizationResult) {
                    if (finished) return
                    finished = true
                    activeActivities.remove(activity)
                    result@ run {
                        // If the owner key was "A" at the start and is "B" now, even a Success is
                        // reported as Canceled.
                        onResult(if (repository.ownerKey() == owner) r else AuthorizationResult.Canceled)
                    }
                }

                // Opens the authorization page; the page reports back through the attached ResultReceiver.
                fun launchAuthorization() {
                    // These checks run again at launch time because the consent sheet can be open
                    // for an arbitrary time before the user accepts.
                    if (activity.isFinishing || activity.isDestroyed ||
                        repository.ownerKey() != owner || !canPresent()
                    ) {
                        complete(AuthorizationResult.Canceled)
                        return
                    }
                    // The main-looper Handler makes onReceiveResult run on the main thread, which
                    // matters because activeActivities is a plain set.
                    val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
                        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                            // This mirrors sendResultToReceiver: -1 gives Success, 1 gives Failed
                            // with the default message when none is sent, and 0 or any other code
                            // gives Canceled.
                            val r = when (resultCode) {
                                Activity.RESULT_OK -> AuthorizationResult.Success(
                                    resultData?.getString(EXTRA_CONNECTOR_ID),
                                )
                                RESULT_FAILED -> AuthorizationResult.Failed(
                                    resultData?.getString(EXTRA_MESSAGE) ?: failure.message,
                                )
                                else -> AuthorizationResult.Canceled
                            }
                            complete(r)
                        }
                    }
                    val intent = if (provider == "alibaba") {
                        AlibabaAuthWebActivity.createIntent(activity, owner, connectorId)
                    } else {
                        // When isolation is supported it is always used. An unsupported isolated
                        // session fails only when the caller requires one; otherwise the shared
                        // session is used.
                        val useIsolated = ConnectorBindingWebActivity.isIsolationSupported()
                        if (requiresIsolatedSession && !useIsolated) {
                            complete(failure)
                            return
                        }
                        ConnectorBindingWebActivity.createIntent(
                            activity,
                            owner,
                            title,
                            connectorId,
                            useIsolated,
                            checkSsoBindingResult,
                        )
                    }
                    // startActivity can throw a RuntimeException such as
                    // ActivityNotFoundException. Catching it completes the flow so the Activity
                    // leaves activeActivities.
                    try {
                        activity.startActivity(intent.putExtra(EXTRA_RECEIVER, receiver))
                    } catch (_: RuntimeException) {
                        complete(failure)
                    }
                }

                // "alibaba" asks for consent first. Accepting calls launchAuthorization, and
                // dismissing the sheet completes with Canceled.
                if (provider == "alibaba") {
                    AlibabaAuthSheet.showConsentSheet(
                        activity,
                        ::launchAuthorization,
                    ) { complete(AuthorizationResult.Canceled) }
                } else {
                    launchAuthorization()
                }
            }
            else -> onResult(failure)
        }
    }

    /**
     * 打开 1688 登录授权流程。
     *
     * @param activity 触发登录的 Activity。
     * @param connectorId 预填允许使用的 `connector_id` （可选）。
     * @param canPresent 返回 false 时不拉起授权页面，结果为取消。
     * @param onResult 返回 1688 授权的结果。
     */
    @MainThread
    fun authorize1688(
        activity: Activity,
        connectorId: String?,
        canPresent: () -> Boolean,
        onResult: (AuthorizationResult) -> Unit,
    ) {
        // "ali1688" skips the consent sheet and opens ConnectorBindingWebActivity with SSO
        // binding-result checking enabled.
        authorize(activity, "ali1688", connectorId, "1688", false, canPresent, true, onResult)
    }

    /**
     * 查询阿里巴巴绑定状态，并在未绑定时打开登录。
     * 授权成功后重新确认绑定状态。
     */
    @JvmStatic
    fun checkAlibabaBinding(context: Context?, onDone: (Boolean) -> Unit) {
        if (context == null) {
            onDone(false)
            return
        }
        // An Activity is required because authorization opens pages and shows a sheet. An
        // application context unwraps to null here.
        val activity = context.findActivity()
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            context.showAppToast(context.getString(R.string.sdk_work_alibaba_auth_open_failed))
            onDone(false)
            return
        }
        // When register returns false, this caller gets false right away and no status fetch
        // starts.
        val shouldStart = callbacks.register(onDone)
        if (!shouldStart) {
            onDone(false)
            return
        }
        // The owner is captured before the background fetch so every callback can tell whether the
        // account changed in the meantime.
        val owner = ConnectorAccountRepository(activity).ownerKey()
        TaskFactory.forJob {
            GatewayClient(context).fetchChannelStatus()
        }
            .onSuccess { status ->
                if (!isSameOwnerActive(activity, owner)) {
                    // If the Activity is gone or the account switched, listeners get false without
                    // prompting anyone.
                    notifyListeners(false)
                } else if (status?.isBound() == true) {
                    notifyListeners(true)
                } else {
                    // Uses the defaults, so the provider is "alibaba" and a consent sheet is shown
                    // before the page.
                    authorize(activity, "alibaba") { authResult ->
                        when (authResult) {
                            is AuthorizationResult.Success -> confirmAlibabaAccess(
                                activity,
                            ) { confirmed ->
                                if (!confirmed && isSameOwnerActive(activity, owner)) {
                                    activity.showAppToast(activity.getString(R.string.sdk_work_binding_status_unconfirmed))
                                }
                                notifyListeners(confirmed)
                            }
                            is AuthorizationResult.Failed -> {
                                if (isSameOwnerActive(activity, owner)) {
                                    activity.showAppToast(authResult.message)
                                }
                                notifyListeners(false)
                            }
                            AuthorizationResult.Canceled -> notifyListeners(false)
                        }
                    }
                }
            }
            .onError { _ ->
                if (isSameOwnerActive(activity, owner)) {
                    // The toast is shown only to the same owner on a live Activity, and listeners
                    // are told false in every case.
                    context.showAppToast(context.getString(R.string.sdk_work_binding_status_unconfirmed))
                }
                notifyListeners(false)
            }
            .execute()
    }

    @JvmStatic
    fun prefetchBindingStatus(context: Context?) {
        // Does nothing when context is null.
        GatewayClient(context ?: return).refreshInBackground()
    }

    private fun isSameOwnerActive(activity: Activity, owner: String?): Boolean =
        !activity.isFinishing &&
            !activity.isDestroyed &&
            ConnectorAccountRepository(activity).ownerKey() == owner

    @JvmStatic
    fun confirmAlibabaAccess(
        activity: Activity,
        onDone: (Boolean) -> Unit,
    ) {
        // Captured once. Each attempt compares the current key against it, and a null owner ends
        // the loop with false.
        val owner = ConnectorAccountRepository(activity).ownerKey()
        scope.launch {
            val client = GatewayClient(activity.applicationContext)
            // Runs on the IO dispatcher, and any exception from the fetch counts as not bound.
            suspend fun probeAccess(): Boolean = withContext(Dispatchers.IO) {
                runCatching { client.fetchChannelStatus().isBound() }.getOrDefault(false)
            }
            // Makes up to five probes with a one-second delay between them and none after the
            // last, so at most about four seconds of delay plus probe time.
            for (attempt in 0 until 5) {
                if (activity.isFinishing ||
                    activity.isDestroyed ||
                    owner == null ||
                    ConnectorAccountRepository(activity).ownerKey() != owner
                ) {
                    onDone(false)
                    return@launch
                }
                val confirmed = probeAccess()
                // Checked again after the probe because the Activity or the account can change
                // while the IO call runs.
                if (confirmed &&
                    !activity.isFinishing &&
                    !activity.isDestroyed &&
                    ConnectorAccountRepository(activity).ownerKey() == owner
                ) {
                    onDone(true)
                    return@launch
                }
                if (attempt < 4) delay(1000)
            }
            onDone(false)
        }
    }

    internal fun sendResultToReceiver(intent: Intent, result: AuthorizationResult) {
        // Without a receiver extra, for example when the page was opened some other way, nothing
        // is sent.
        val receiver = intent.getParcelableExtra<ResultReceiver>(EXTRA_RECEIVER) ?: return
        when (result) {
            is AuthorizationResult.Success -> receiver.send(
                Activity.RESULT_OK,
                Bundle().apply { putString(EXTRA_CONNECTOR_ID, result.connectorId) },
            )
            is AuthorizationResult.Failed -> receiver.send(
                RESULT_FAILED,
                Bundle().apply { putString(EXTRA_MESSAGE, result.message) },
            )
            // A null bundle is enough because the receiver maps any non-OK, non-failed code to
            // Canceled.
            AuthorizationResult.Canceled -> receiver.send(Activity.RESULT_CANCELED, null)
        }
    }

    /**
     * Walks the ContextWrapper chain through baseContext and returns the first Activity, or null
     * when the chain ends without one.
     */
    private fun Context.findActivity(): Activity? {
        var current: Context? = this
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    private fun notifyListeners(value: Boolean) {
        // Iterates over a snapshot, and runCatching stops one throwing callback from keeping the
        // others from being called.
        callbacks.snapshot().forEach { callback ->
            runCatching { callback(value) }
        }
    }
}

/*
 * Obtains, keeps alive, queries and destroys a remote VPS session over mtop, and wraps each call
 * in a Result with a WorkTelemetry request record. prepareSession is the main path:
 * ContextAdmission gates each attempt on login state, the call runs under a space-launch guard,
 * and failures are retried with backoff from SessionErrorRules inside a 5-attempt, 90-second
 * budget. After a final failure it may record the account or force one re-login. The companion
 * holds process-wide account state that isAccountReady, updateLastAccount and forceReloginOnce
 * share. Every network call goes through private helpers that choose the new or legacy API object
 * and then a domain variant.
 */
package com.galnetra.work.sdk.aichat.remote.command

import android.alibaba.member.base.MemberInterface
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.DeviceOs
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.remote.model.VpsPrepareSession
import com.galnetra.work.sdk.aichat.remote.model.VpsSessionStatus
import com.galnetra.work.sdk.aichat.remote.model.VpsUploadSignature
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.alibaba.fastjson.JSON
import com.alibaba.intl.android.mtop.MtopException
import com.alibaba.intl.android.mtop.MtopResponseWrapper
import com.taobao.orange.OrangeConfig
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.ContextAdmission
import unnamed.DplLogger
import unnamed.RemoteContext
import unnamed.SdkConstants
import unnamed.SessionErrorRules
import unnamed.VpsSessionApiImpl
import unnamed.VpsSessionApiWorker
import unnamed.VpsSpaceLaunchContext
import unnamed.WsUrlBuilder
import kotlinx.coroutines.Dispatchers

/**
 * SDK 内部服务，负责 VPS Session 生命周期管理。
 */
class VpsSessionService(
    private val linkType: RcLinkType = RcLinkType.VPS
) {

    /**
     * Companion state is shared by every instance, whatever its linkType, so the account-tracking
     * atomics below are process-wide.
     */
    companion object {
        /**
         * Tag passed to DplLogger for every log line written here.
         */
        private const val LOG_TAG = "VpsSessionService"

        /**
         * Group and key of the Orange switch read by isForceAcsDomainEnabled; FALSE_DEFAULT is
         * returned when the key is absent, which reads as disabled.
         */
        private const val REMOTE_CONTROL_CONFIG_GROUP = "accio_remote_control"
        private const val FORCE_ACS_DOMAIN_CONFIG_KEY = "vps_prepare_force_acs_domain"
        private const val FALSE_DEFAULT = "false"

        /**
         * Source value sent with prepare and status requests and used as srcTag when the prepare
         * event is reported.
         */
        private const val APP_SOURCE = "ACCIO"

        // 账号类错误时记录的账号 ID，交给 SessionErrorRules 判断账号是否就绪
        private val lastAccountId = AtomicReference<String?>(null)

        // 未登录时置 true；重新登录后领取一次并清空 lastAccountId
        private val pendingReloginFlag = AtomicBoolean(false)

        // 已发起强制重登的账号 ID（无账号时记 "account"），同一账号只触发一次
        private val reloginAccountId = AtomicReference<String?>(null)

        /**
         * Upper bound on loop iterations in prepareSession; the loop can stop earlier on a
         * non-retryable error or when admission yields no context.
         */
        private const val MAX_PREPARE_ATTEMPTS = 5
        /**
         * Wall-clock budget for the whole prepareSession retry loop, covering requests and backoff
         * delays alike; exceeding it is reported as TIMEOUT.
         */
        private const val PREPARE_BUDGET_MS = 90_000L

        // 为 prepareSession 提供 space launch 上下文
        @Volatile
        internal var sessionContextProvider: (() -> VpsSpaceLaunchContext)? = null
            /**
             * A write is visible to the IO thread that reads it in prepareSession because the
             * field is volatile; when it is null the launch helper receives a null context.
             */
            internal set

        /**
         * Checked through ContextAdmission before each prepare attempt and at the start of
         * keepAlive. Trace: logged out, so flag set and false returned; user logs in as "A", so
         * the flag is claimed once, lastAccountId is cleared, and accountReadyFor sees ("A",
         * null). A later call for "A" without a logout in between passes whatever lastAccountId
         * updateLastAccount recorded.
         */
        internal fun isAccountReady(): Boolean {
            val mi = MemberInterface.getInstance()
            // Login and a valid session are both required; an id alone does not count as ready.
            val ready = mi.hasLogin() && mi.checkSessionValid()
            val accountId = mi.getAccountId()?.trim().orEmpty()

            if (!ready || accountId.isEmpty()) {
                // 未登录：置挂起位；无账号时清空 lastAccountId
                pendingReloginFlag.set(true)
                // A blank id also drops the recorded account, while a session that is merely
                // invalid keeps it, so the comparison in accountReadyFor can still apply after
                // re-login.
                if (accountId.isEmpty()) lastAccountId.set(null)
                return false
            }

            // 登录恢复：若已挂起，领取并清空 lastAccountId
            if (pendingReloginFlag.compareAndSet(true, false)) {
                lastAccountId.set(null)
            }

            // The first argument is the literal true because any not-ready state has already
            // returned false above.
            return SessionErrorRules.accountReadyFor(true, accountId, lastAccountId.get())
        }

        /**
         * Anything that is not a RemoteCommandException maps to an empty code before
         * SessionErrorRules decides, so plain exceptions get the rule for "".
         */
        private fun isRetryableError(error: Throwable?): Boolean =
            SessionErrorRules.isRetryableCode(
                (error as? RemoteCommandException)?.errorCode.orEmpty()
            )

        private fun toUserMessage(error: Throwable?): String =
            SessionErrorRules.toUserMessage(
                (error as? RemoteCommandException)?.errorCode.orEmpty()
            )

        /**
         * Records the current account after an auth or re-login failure so later isAccountReady
         * calls hand it to accountReadyFor; a blank id leaves the previous value in place.
         */
        internal fun updateLastAccount() {
            val accountId = MemberInterface.getInstance().getAccountId()?.trim().orEmpty()
            if (accountId.isNotEmpty()) {
                lastAccountId.set(accountId)
            }
        }

        /**
         * Any exception from OrangeConfig, or a null value, yields false; " TRUE " counts as true
         * after trimming and case-insensitive matching.
         */
        private fun isForceAcsDomainEnabled(): Boolean {
            return runCatching {
                OrangeConfig.getInstance().getConfig(
                    REMOTE_CONTROL_CONFIG_GROUP,
                    FORCE_ACS_DOMAIN_CONFIG_KEY,
                    FALSE_DEFAULT
                )
            }.getOrNull()
                ?.trim()
                ?.equals("true", ignoreCase = true) == true
        }

        // 每个账号只强制重登一次：先登出，成功后切到主线程拉起登录页
        private suspend fun forceReloginOnce(errorCode: String?, message: String?) {
            // Worked cases: recorded null and id "A" give key "A", which is swapped in, followed
            // by logout and login; a second call for "A" returns at the equality check; a blank id
            // gives key "account" only when nothing is recorded yet.
            val accountId = MemberInterface.getInstance().getAccountId()?.trim().orEmpty()
            val recorded = reloginAccountId.get()
            // When there is no account id, a key already recorded for some account is not
            // overwritten by the placeholder.
            if (accountId.isEmpty() && recorded != null) return
            val key = accountId.ifEmpty { "account" }
            if (recorded == key) return // already attempted once for this account
            // The compare-and-set fails when another caller changed the record since it was read;
            // in that case this caller does nothing.
            if (!reloginAccountId.compareAndSet(recorded, key)) return

            val mi = MemberInterface.getInstance()
            // A logout failure is captured instead of thrown, so prepareSession still reaches its
            // failure report.
            val failure = runCatching { mi.logout(null) }.exceptionOrNull()
            if (failure != null) {
                DplLogger.logError(LOG_TAG, "[RC_FLOW][VpsSession] force_relogin_logout_failed code=${errorCode.orEmpty()} message=${message.orEmpty()} error=${failure.message.orEmpty()}")
                // Restores the earlier record only if it still holds this key, so the next auth
                // failure can try again.
                reloginAccountId.compareAndSet(key, recorded) // allow retry next time
                return
            }
            // Logged at error level so a forced re-login shows up alongside failures.
            DplLogger.logError(LOG_TAG, "[RC_FLOW][VpsSession] force_relogin code=${errorCode.orEmpty()} message=${message.orEmpty()}")
            // 切到主线程再拉起登录页
            withContext(Dispatchers.Main.immediate) {
                // Main.immediate runs the login call without a re-dispatch when already on the
                // main thread; a failure is only logged.
                runCatching { mi.login(true) }.onFailure { e ->
                    DplLogger.logError(LOG_TAG, "[RC_FLOW][VpsSession] force_relogin_ui_failed error=${e.message.orEmpty()}")
                }
            }
        }
    }

    // Dual API architecture
    private val newApi: VpsSessionApi = VpsSessionApiImpl()
    /**
     * Legacy counterpart to newApi; the helpers at the end of the class pick one per call through
     * apiFlags.useNewApi.
     */
    private val legacyApi: VpsSessionLegacyApi = VpsSessionApiWorker()
    /**
     * useNewApi is read on every request, so a flag change applies to the next call, even between
     * attempts of a single prepareSession.
     */
    private val apiFlags: PhoenixMtopApiFlags = OrangeMtopApiFlags()

    /**
     * 准备 VPS Session，失败时按 [SessionErrorRules] 退避重试，总耗时不超过 [PREPARE_BUDGET_MS]。
     *
     * @param createContext 由 admission 按需在协程上调用，生成本次 prepare 所用的 context
     */
    suspend fun prepareSession(
        createContext: () -> RemoteContext,
    ): Result<VpsPrepareSession> = withContext(Dispatchers.IO) {
        // Start of the whole prepare call; the success, cancel and fail events report their cost
        // time from here, including earlier attempts and backoff.
        val startTime = System.currentTimeMillis()
        // Read once per prepareSession, so all of its attempts use the same domain choice, unlike
        // keepAlive, which rereads the switch on each request.
        val forceAcsDomain = isForceAcsDomainEnabled()
        var retryCount = 0
        var lastError: Throwable? = null
        var rootCauseErrorCode: String? = null
        // Set inside the admission's createContext callback, then passed to updateImageRequest on
        // success so the image id is tied to the generation that was current when the context was
        // built.
        var imageRequestGeneration = 0L
        // acquire consults isAccountReady and may run createContext, which builds the caller's
        // context and reports the prepare event; current() later returns the context produced, or
        // null if none was.
        val admission = ContextAdmission(
            isAccountReady = Companion::isAccountReady,
            createContext = {
                val context = createContext()
                imageRequestGeneration = RemoteEventReporter.getCurrentGeneration()
                RemoteEventReporter.reportPrepareSession(
                    linkType = linkType,
                    srcTag = APP_SOURCE,
                    connectionCycleId = context.connectionCycleId,
                    prepareRequestId = context.prepareRequestId,
                    trigger = context.trigger,
                    accountReady = true,
                    nextAction = context.nextAction
                )
                context
            },
        )
        // Stays null unless an attempt succeeds; the method's success result is read from it after
        // the timeout block.
        var successfulSession: VpsPrepareSession? = null
        try {
            // The block's last statement is an assignment, so this value is Unit whenever the
            // block finishes, even without a session, and null only when the budget ran out.
            val completedWithinBudget = withTimeoutOrNull(PREPARE_BUDGET_MS) {
                successfulSession = withCurrentVpsSpaceLaunch(
                    { MemberInterface.getInstance().getAccountId() },
                    { sessionContextProvider?.invoke() },
                ) { guard ->
                    lastError = null
                    // Reset at the start of the launch block together with lastError, so only
                    // errors from this block's attempts are reported.
                    rootCauseErrorCode = null
                    // Zero-based; attempt 0 is reported as attempt 1, and the loop stops after
                    // index 4.
                    var attempt = 0
                    while (attempt < MAX_PREPARE_ATTEMPTS) {
                        // Rechecked before each attempt, and again after the response and after
                        // the result, so the launch guard is consulted on both sides of the
                        // blocking call.
                        guard.checkUnchanged()
                        // A null context ends the loop at once without a network call, whatever
                        // the attempt number.
                        val context = admission.acquire()
                        if (context == null) {
                            // 账号未就绪：记为 AUTH_REQUIRED 并结束
                            val error = RemoteCommandException(RemoteErrorCode.AUTH_REQUIRED)
                            lastError = error
                            rootCauseErrorCode = RemoteErrorCode.AUTH_REQUIRED.code
                            return@withCurrentVpsSpaceLaunch null
                        }
                        // A new id per attempt lets telemetry tell retries apart within one
                        // prepareRequestId.
                        val apiAttemptId = UUID.randomUUID().toString()
                        val spaceTarget = guard.key
                        // Classifies the target for telemetry only: a null key gives
                        // "unspecified", a key containing "teamId" gives "team", and any other key
                        // gives "personal".
                        val targetSpaceKind = when {
                            spaceTarget == null -> "unspecified"
                            spaceTarget.contains("teamId") -> "team"
                            else -> "personal"
                        }
                        // Each attempt opens its own telemetry request and closes it with finish
                        // or reportFailure before the next attempt begins.
                        val telemetry = WorkTelemetry.beginRequest(
                            apiName = "vps.prepare_session",
                            linkType = linkType,
                            transport = "mtop",
                            method = "POST",
                            extra = mapOf(
                                "connectionCycleId" to context.connectionCycleId,
                                "prepareRequestId" to context.prepareRequestId,
                                "apiAttemptId" to apiAttemptId,
                                "spaceTargetSent" to (spaceTarget != null),
                                "targetSpaceKind" to targetSpaceKind,
                                "attempt" to (attempt + 1),
                                "trigger" to context.trigger,
                                "accountReady" to true,
                                "nextAction" to context.nextAction,
                            )
                        )
                        // Read on each attempt; the value "CN" selects the CN domain variant
                        // unless the ACS domain is forced.
                        val packageRegion = SdkConstants.regionName
                        // For example, the third attempt (attempt 2) sets retryCount to 3, which
                        // the success and fail events report as the attempt count.
                        retryCount = attempt + 1
                        // 阻塞的 mtop 调用放在可中断线程上执行；取消时上报后继续抛出
                        val result = try {
                            // runInterruptible keeps the current IO dispatcher and interrupts the
                            // blocking call if the coroutine is cancelled, including by the budget
                            // timeout.
                            Result.success(runInterruptible {
                                val response = prepareSessionRequest(
                                    forceAcsDomain = forceAcsDomain,
                                    packageRegion = packageRegion,
                                    connectionCycleId = context.connectionCycleId,
                                    spaceTarget = guard.key,
                                )
                                // If this check throws anything other than a cancellation, the
                                // catch below turns it into a failed attempt.
                                guard.checkUnchanged()
                                // A body that cannot be read becomes null, leaving classification
                                // to the API flag and retCode.
                                val body = runCatching { response?.dataJsonObject }.getOrNull()
                                // Business code from the body's "code" field, parsed by
                                // SessionErrorRules.
                                val businessCode = SessionErrorRules.parseCode(body?.opt("code"))
                                // A non-null code means failure; a null code lets the block go on
                                // to parse data.
                                val failureCode = SessionErrorRules.classifyApiFailure(
                                    isApiSuccess = response?.isApiSuccess == true,
                                    businessCode = businessCode,
                                    retCode = response?.retCode
                                )
                                if (failureCode != null) {
                                    // Blank, "success" (any case) and "0" are discarded as
                                    // messages. Example: body "0" and retMsg "timeout" give
                                    // "timeout"; with both discarded the default text is used.
                                    val businessMessage = body?.optString("message")
                                        ?.takeUnless { it.isBlank() || it.equals("success", true) || it == "0" }
                                    val retMsg = response?.retMsg?.takeUnless { it.isBlank() || it.equals("success", true) }
                                    val error = RemoteCommandException(
                                        errorCode = failureCode,
                                        message = businessMessage ?: retMsg ?: "VPS prepareSession failed"
                                    ).apply {
                                        // The raw retCode and the unfiltered business message are
                                        // kept on the exception, so the backoff and auth checks
                                        // can see text the user-facing message dropped.
                                        rawMtopCode = response?.retCode
                                        this.rawBusinessMessage = body?.optString("message")
                                    }
                                    throw error
                                }
                                // A missing data object is parsed as "{}" instead of passing null
                                // to the parser, and the elvis throw covers a null parse result.
                                val data = response!!.dataJsonObject.getJSONObject("data")
                                JSON.parseObject(data?.toString() ?: "{}", VpsPrepareSession::class.java)
                                    ?: throw RemoteCommandException(
                                        errorCode = RemoteErrorCode.EXECUTION_ERROR.code,
                                        message = "Parse VPS prepareSession failed"
                                    )
                            })
                        } catch (cancelled: CancellationException) {
                            // Also reached when the budget timeout cancels the call; retryCount is
                            // 0 because each attempt has its own telemetry record.
                            telemetry.reportFailure(
                                errorCode = "COROUTINE_CANCELLED",
                                errorMsg = cancelled.message,
                                errorType = "network",
                                errorStage = "request",
                                retryCount = 0,
                            )
                            // Rethrown so that withTimeoutOrNull or the outer handler sees the
                            // cancellation instead of a failed attempt.
                            throw cancelled
                        } catch (e: Throwable) {
                            // Business failures, parse failures and mtop exceptions all become a
                            // failed Result, which goes through the retry logic below.
                            Result.failure(e)
                        }
                        // Outside the try, so anything thrown here leaves the loop instead of
                        // being recorded as a failed attempt.
                        guard.checkUnchanged()
                        if (result.isSuccess) {
                            val session = result.getOrThrow()
                            // Passes the new session id to the launch guard before any state or
                            // telemetry is updated.
                            guard.notifyLaunch(session.sessionId)
                            RemoteEventReporter.updateImageRequest(imageRequestGeneration, session.imageId)
                            // Copies the session's sandbox status, ids and version into the
                            // reporter's VPS state.
                            RemoteEventReporter.applyVpsStateDetails(
                                sandboxStatus = session.sandboxStatus,
                                sessionId = session.sessionId,
                                prepareId = session.prepareId,
                                vpsVersion = session.vpsVersion
                            )
                            // retryCount is 0 per request; the attempt number is already in the
                            // begin extras.
                            telemetry.finish(
                                result,
                                retryCount = 0,
                                extra = mapOf(
                                    "vpsSessionId" to session.sessionId,
                                    "deviceId" to session.vpsDeviceId,
                                    "sandboxStatus" to session.sandboxStatus,
                                    "retryable" to false,
                                )
                            )
                            // attempt is the 1-based retryCount; deviceId is converted with
                            // toString for the event.
                            RemoteEventReporter.reportPrepareSessionSuccess(
                                linkType = linkType,
                                deviceId = session.vpsDeviceId.toString(),
                                sessionId = session.sessionId,
                                sandboxStatus = session.sandboxStatus,
                                attempt = retryCount,
                                costTime = System.currentTimeMillis() - startTime,
                                connectionCycleId = context.connectionCycleId,
                                prepareRequestId = context.prepareRequestId,
                                nextAction = context.nextAction,
                            )
                            // Leaves the launch block with the session, which is assigned to
                            // successfulSession.
                            return@withCurrentVpsSpaceLaunch session
                        }

                        val error = result.exceptionOrNull()
                        lastError = error
                        // Also recomputed for the final error when reporting, where auth errors
                        // are forced to non-retryable.
                        val retryable = isRetryableError(error)
                        val remoteError = error as? RemoteCommandException
                        // Prefers the raw business message and falls back to the exception
                        // message; used by backoff and auth matching.
                        val messageForCompat = remoteError?.rawBusinessMessage ?: error?.message
                        // 只保留第一次失败的错误码作为根因
                        if (rootCauseErrorCode == null) {
                            // Only the first failure sets the root cause. Example: NETWORK_ERROR
                            // then AUTH_REQUIRED keeps NETWORK_ERROR here, while the last error is
                            // AUTH_REQUIRED.
                            rootCauseErrorCode = remoteError?.errorCode
                        }
                        telemetry.finish(
                            result,
                            retryCount = 0,
                            extra = mapOf(
                                "retryable" to retryable,
                                "rootCauseErrorCode" to rootCauseErrorCode,
                                "rawMtopCode" to remoteError?.rawMtopCode,
                                "rawBusinessMessage" to remoteError?.rawBusinessMessage,
                            )
                        )

                        // A null result ends the loop at once. Otherwise the delay follows, and
                        // after a retryable fifth failure the delay still runs before the loop
                        // condition ends it.
                        val backoffMs = SessionErrorRules.backoffMs(
                            retryCount = retryCount,
                            errorCode = remoteError?.errorCode.orEmpty(),
                            message = messageForCompat
                        ) ?: break  // 不可重试 → 停止自动重试

                        // delay can be cancelled and counts against PREPARE_BUDGET_MS, so a long
                        // backoff can use up the budget.
                        delay(backoffMs)
                        attempt++
                    }
                    // All attempts were used; lastError holds the last failure.
                    null
                }
            }
            // Only true when the timeout fired, because a finished block gives Unit.
            if (completedWithinBudget == null) {
                // 总预算耗尽：记为 TIMEOUT
                val error = RemoteCommandException(
                    errorCode = RemoteErrorCode.TIMEOUT.code,
                    message = "VPS prepareSession exceeded ${PREPARE_BUDGET_MS}ms budget"
                )
                // TIMEOUT replaces the last attempt's error as the final error, while the root
                // cause keeps the first attempt's code if there was one.
                lastError = error
                if (rootCauseErrorCode == null) {
                    rootCauseErrorCode = RemoteErrorCode.TIMEOUT.code
                }
            }
        } catch (e: CancellationException) {
            // Only external cancellation reaches this handler; withTimeoutOrNull absorbs its own
            // timeout.
            val durationMs = System.currentTimeMillis() - startTime
            // Cancellation before any context was created reports nothing.
            val ctx = admission.current()  // 未生成过 context 时为 null，不上报
            if (ctx != null) {
                RemoteEventReporter.reportPrepareSessionCancel(
                    linkType = linkType,
                    attempt = retryCount,
                    reason = "coroutine_cancelled",
                    costTime = durationMs,
                    connectionCycleId = ctx.connectionCycleId,
                    prepareRequestId = ctx.prepareRequestId,
                )
            }
            // Rethrown, so cancellation skips the re-login and failure reporting below.
            throw e
        }

        // Copied into a val so the success branch can return it without reading the var again.
        val session = successfulSession
        if (session != null) {
            return@withContext Result.success(session)
        }

        // null only if no failure was recorded; the final Result then uses a NETWORK_ERROR
        // fallback.
        val finalError = lastError
        val remoteFinalError = finalError as? RemoteCommandException
        val finalMessageForCompat = remoteFinalError?.rawBusinessMessage ?: finalError?.message
        // Both the final code and the root-cause code are checked, so an auth failure that was
        // followed by other errors is still detected.
        val finalIsAuthError =
            SessionErrorRules.matchesAuthError(remoteFinalError?.errorCode, finalMessageForCompat) ||
                SessionErrorRules.matchesAuthError(rootCauseErrorCode, finalMessageForCompat)
        // A re-login code or an auth error records the current account for later isAccountReady
        // checks.
        if (SessionErrorRules.isReloginCode(remoteFinalError?.errorCode) ||
            SessionErrorRules.isReloginCode(rootCauseErrorCode) ||
            finalIsAuthError
        ) {
            // Runs before forceReloginOnce, so the account id is captured before any logout.
            updateLastAccount()
        }
        // Auth errors also force a logout and login, at most once per account id.
        if (finalIsAuthError) {
            forceReloginOnce(
                errorCode = remoteFinalError?.errorCode ?: rootCauseErrorCode,
                message = finalMessageForCompat
            )
        }
        // 未生成过 context 时跳过失败上报
        val ctx = admission.current()
        // Skipped when admission never produced a context, for example when the account was not
        // ready at the first check.
        if (ctx != null) {
            // retryable is reported false for auth errors even when the code itself is retryable.
            RemoteEventReporter.reportPrepareSessionFail(
                linkType = linkType,
                attempts = retryCount,
                errorCode = remoteFinalError?.errorCode,
                errorMsg = finalError?.message,
                costTime = System.currentTimeMillis() - startTime,
                connectionCycleId = ctx.connectionCycleId,
                prepareRequestId = ctx.prepareRequestId,
                rootCauseErrorCode = rootCauseErrorCode,
                retryable = isRetryableError(finalError) && !finalIsAuthError,
                envAtStart = ctx.envSnapshot,
                nextAction = ctx.nextAction,
            )
        }
        // Falls back to a generic NETWORK_ERROR when no error was captured.
        Result.failure(
            finalError ?: RemoteCommandException(
                errorCode = RemoteErrorCode.NETWORK_ERROR.code,
                message = "VPS prepareSession failed"
            )
        )
    }

    /**
     * 销毁 VPS Session
     */
    suspend fun destroySession(vpsDeviceId: Long): Result<Boolean> = withContext(Dispatchers.IO) {
        // The device id is passed to telemetry as text; the request record is finished with the
        // same Result that is returned.
        val telemetry = WorkTelemetry.beginRequest(
            apiName = "vps.destroy_session",
            linkType = linkType,
            transport = "mtop",
            method = "POST",
            deviceId = vpsDeviceId.toString(),
        )
        // A missing response or a failed API flag becomes a RemoteCommandException carrying
        // retCode, or NETWORK_ERROR when retCode is null.
        val result = runCatching {
            val response = destroyVpsSession(vpsDeviceId.toString())
            if (response?.isApiSuccess != true) {
                throw RemoteCommandException(
                    errorCode = response?.retCode ?: RemoteErrorCode.NETWORK_ERROR.code,
                    message = response?.retMsg ?: "VPS destroySession failed"
                )
            }
            // Returns false when "data" is absent or not a boolean.
            response.dataJsonObject.optBoolean("data", false)
        }
        telemetry.finish(result)
        result
    }

    /**
     * 获取 Session 状态
     */
    suspend fun getSessionStatus(): Result<VpsSessionStatus> = withContext(Dispatchers.IO) {
        // GET with no arguments; the helper supplies the source and region.
        val telemetry = WorkTelemetry.beginRequest(
            apiName = "vps.get_session_status",
            linkType = linkType,
            transport = "mtop",
            method = "GET",
        )
        // Follows the same failure mapping as destroySession, then parses "data", using "{}" in
        // its place when it is null.
        val result = runCatching {
            val response = getSessionStatusRequest()
            if (response?.isApiSuccess != true) {
                throw RemoteCommandException(
                    errorCode = response?.retCode ?: RemoteErrorCode.NETWORK_ERROR.code,
                    message = response?.retMsg ?: "VPS getSessionStatus failed"
                )
            }
            val data = response.dataJsonObject.getJSONObject("data")
            // The elvis throw covers a null parse result with EXECUTION_ERROR.
            JSON.parseObject(data?.toString() ?: "{}", VpsSessionStatus::class.java)
                ?: throw RemoteCommandException(
                    errorCode = RemoteErrorCode.EXECUTION_ERROR.code,
                    message = "Parse VPS getSessionStatus failed"
                )
        }
        telemetry.finish(result)
        result
    }

    /**
     * 获取上传签名
     */
    suspend fun getUploadSignature(
        conversationId: String,
        requestId: String,
        fileName: String
    ): Result<VpsUploadSignature> = withContext(Dispatchers.IO) {
        // requestId and conversationId go to telemetry as well as to the request.
        val telemetry = WorkTelemetry.beginRequest(
            apiName = "vps.get_upload_signature",
            linkType = linkType,
            transport = "mtop",
            method = "POST",
            requestId = requestId,
            conversationId = conversationId,
        )
        // Same pattern again: an API failure becomes an error built from retCode and retMsg, then
        // "data" is parsed into VpsUploadSignature.
        val result = runCatching {
            val response = getUploadSignatureRequest(
                conversationId = conversationId,
                requestId = requestId,
                fileName = fileName
            )
            if (response?.isApiSuccess != true) {
                throw RemoteCommandException(
                    errorCode = response?.retCode ?: RemoteErrorCode.NETWORK_ERROR.code,
                    message = response?.retMsg ?: "VPS getUploadSignature failed"
                )
            }
            val data = response.dataJsonObject.getJSONObject("data")
            JSON.parseObject(data?.toString() ?: "{}", VpsUploadSignature::class.java)
                ?: throw RemoteCommandException(
                    errorCode = RemoteErrorCode.EXECUTION_ERROR.code,
                    message = "Parse VPS getUploadSignature failed"
                )
        }
        telemetry.finish(result)
        result
    }

    /**
     * 保活
     */
    suspend fun keepAlive(vpsDeviceId: Long, sessionId: String): Result<Boolean> = withContext(Dispatchers.IO) {
        // Fails fast with AUTH_REQUIRED without telemetry or a network call; this call can also
        // set the pending re-login flag.
        if (!isAccountReady()) {
            return@withContext Result.failure(RemoteCommandException(RemoteErrorCode.AUTH_REQUIRED))
        }
        // The session id goes into the telemetry extras because the request has no dedicated field
        // for it.
        val telemetry = WorkTelemetry.beginRequest(
            apiName = "vps.keep_alive",
            linkType = linkType,
            transport = "mtop",
            method = "POST",
            deviceId = vpsDeviceId.toString(),
            extra = mapOf("vpsSessionId" to sessionId),
        )
        val result = runCatching {
            // The region is read per call and decides the domain unless the ACS switch is on.
            val packageRegion = SdkConstants.regionName
            val response = keepAliveRequest(
                vpsSessionId = sessionId,
                vpsDeviceId = vpsDeviceId.toString(),
                packageRegion = packageRegion
            )
            if (response?.isApiSuccess != true) {
                throw RemoteCommandException(
                    errorCode = response?.retCode ?: RemoteErrorCode.NETWORK_ERROR.code,
                    message = response?.retMsg ?: "VPS keepAlive failed"
                )
            }
            // false when "data" is absent or not a boolean, even though the API reported success.
            response.dataJsonObject.optBoolean("data", false)
        }
        telemetry.finish(result)
        result
    }

    // API call routing helpers

    @Throws(MtopException::class)
    private fun keepAliveRequest(
        vpsSessionId: String,
        vpsDeviceId: String,
        packageRegion: String
    ): MtopResponseWrapper? = if (apiFlags.useNewApi) {
        // Named arguments pick the overload by the static type of target, VpsSessionApi here and
        // VpsSessionLegacyApi below.
        keepAliveRequest(
            target = newApi,
            vpsSessionId = vpsSessionId,
            vpsDeviceId = vpsDeviceId,
            packageRegion = packageRegion
        )
    } else {
        keepAliveRequest(
            target = legacyApi,
            vpsSessionId = vpsSessionId,
            vpsDeviceId = vpsDeviceId,
            packageRegion = packageRegion
        )
    }

    /**
     * Domain precedence is forced ACS, then "CN", then global, with the Orange switch reread on
     * every keep-alive.
     */
    @Throws(MtopException::class)
    private fun keepAliveRequest(
        target: VpsSessionApi,
        vpsSessionId: String,
        vpsDeviceId: String,
        packageRegion: String
    ): MtopResponseWrapper? {
        // Exceptions reading the switch yield false, so a config failure falls through to
        // region-based selection.
        return if (isForceAcsDomainEnabled()) {
            target.keepAliveWithForcedAcsDomain(
                vpsSessionId,
                vpsDeviceId,
                "ACCIO_MOBILE",
                packageRegion
            )
        } else if (packageRegion == "CN") {
            target.keepAliveWithAccioCnDomain(
                vpsSessionId,
                vpsDeviceId,
                "ACCIO_MOBILE",
                packageRegion
            )
        } else {
            target.keepAliveWithAccioGlobalDomain(
                vpsSessionId,
                vpsDeviceId,
                "ACCIO_MOBILE",
                packageRegion
            )
        }
    }

    /**
     * Same branch order as the VpsSessionApi overload, applied to the legacy interface.
     */
    @Throws(MtopException::class)
    private fun keepAliveRequest(
        target: VpsSessionLegacyApi,
        vpsSessionId: String,
        vpsDeviceId: String,
        packageRegion: String
    ): MtopResponseWrapper? {
        return if (isForceAcsDomainEnabled()) {
            target.keepAliveWithForcedAcsDomain(
                vpsSessionId,
                vpsDeviceId,
                "ACCIO_MOBILE",
                packageRegion
            )
        } else if (packageRegion == "CN") {
            target.keepAliveWithAccioCnDomain(
                vpsSessionId,
                vpsDeviceId,
                "ACCIO_MOBILE",
                packageRegion
            )
        } else {
            target.keepAliveWithAccioGlobalDomain(
                vpsSessionId,
                vpsDeviceId,
                "ACCIO_MOBILE",
                packageRegion
            )
        }
    }

    /**
     * Routes by useNewApi; the domain flag comes from prepareSession's snapshot rather than a
     * fresh config read.
     */
    @Throws(MtopException::class)
    private fun prepareSessionRequest(
        forceAcsDomain: Boolean,
        packageRegion: String,
        connectionCycleId: String,
        spaceTarget: String?
    ): MtopResponseWrapper? {
        return if (apiFlags.useNewApi) {
            prepareSessionRequest(
                target = newApi,
                forceAcsDomain = forceAcsDomain,
                packageRegion = packageRegion,
                connectionCycleId = connectionCycleId,
                spaceTarget = spaceTarget
            )
        } else {
            prepareSessionRequest(
                target = legacyApi,
                forceAcsDomain = forceAcsDomain,
                packageRegion = packageRegion,
                connectionCycleId = connectionCycleId,
                spaceTarget = spaceTarget
            )
        }
    }

    /**
     * Three domains times two arities: a null spaceTarget selects the seven-argument call, and a
     * non-null one appends spaceTarget as the eighth argument.
     */
    @Throws(MtopException::class)
    private fun prepareSessionRequest(
        target: VpsSessionApi,
        forceAcsDomain: Boolean,
        packageRegion: String,
        connectionCycleId: String,
        spaceTarget: String?
    ): MtopResponseWrapper? {
        // The forced ACS domain takes precedence over the "CN" region check.
        return if (forceAcsDomain) {
            if (spaceTarget == null) {
                target.prepareSessionWithForcedAcsDomain(
                    WsUrlBuilder.getDeviceIdentifier(),
                    WsUrlBuilder.getDeviceModel(),
                    DeviceOs.ANDROID.os,
                    APP_SOURCE,
                    "ACCIO_MOBILE",
                    packageRegion,
                    connectionCycleId,
                )
            } else {
                target.prepareSessionWithForcedAcsDomain(
                    WsUrlBuilder.getDeviceIdentifier(),
                    WsUrlBuilder.getDeviceModel(),
                    DeviceOs.ANDROID.os,
                    APP_SOURCE,
                    "ACCIO_MOBILE",
                    packageRegion,
                    connectionCycleId,
                    spaceTarget,
                )
            }
        } else if (packageRegion == "CN") {
            // Only an exact "CN" region matches; any other value, including lowercase, takes the
            // global branch.
            if (spaceTarget == null) {
                target.prepareSessionWithAccioCnDomain(
                    WsUrlBuilder.getDeviceIdentifier(),
                    WsUrlBuilder.getDeviceModel(),
                    DeviceOs.ANDROID.os,
                    APP_SOURCE,
                    "ACCIO_MOBILE",
                    packageRegion,
                    connectionCycleId,
                )
            } else {
                target.prepareSessionWithAccioCnDomain(
                    WsUrlBuilder.getDeviceIdentifier(),
                    WsUrlBuilder.getDeviceModel(),
                    DeviceOs.ANDROID.os,
                    APP_SOURCE,
                    "ACCIO_MOBILE",
                    packageRegion,
                    connectionCycleId,
                    spaceTarget,
                )
            }
        } else {
            // Default branch for every region other than "CN".
            if (spaceTarget == null) {
                target.prepareSessionWithAccioGlobalDomain(
                    WsUrlBuilder.getDeviceIdentifier(),
                    WsUrlBuilder.getDeviceModel(),
                    DeviceOs.ANDROID.os,
                    APP_SOURCE,
                    "ACCIO_MOBILE",
                    packageRegion,
                    connectionCycleId,
                )
            } else {
                target.prepareSessionWithAccioGlobalDomain(
                    WsUrlBuilder.getDeviceIdentifier(),
                    WsUrlBuilder.getDeviceModel(),
                    DeviceOs.ANDROID.os,
                    APP_SOURCE,
                    "ACCIO_MOBILE",
                    packageRegion,
                    connectionCycleId,
                    spaceTarget,
                )
            }
        }
    }

    /**
     * Mirrors the VpsSessionApi overload branch for branch for the legacy interface.
     */
    @Throws(MtopException::class)
    private fun prepareSessionRequest(
        target: VpsSessionLegacyApi,
        forceAcsDomain: Boolean,
        packageRegion: String,
        connectionCycleId: String,
        spaceTarget: String?
    ): MtopResponseWrapper? {
        return if (forceAcsDomain) {
            if (spaceTarget == null) {
                target.prepareSessionWithForcedAcsDomain(
                    WsUrlBuilder.getDeviceIdentifier(),
                    WsUrlBuilder.getDeviceModel(),
                    DeviceOs.ANDROID.os,
                    APP_SOURCE,
                    "ACCIO_MOBILE",
                    packageRegion,
                    connectionCycleId,
                )
            } else {
                target.prepareSessionWithForcedAcsDomain(
                    WsUrlBuilder.getDeviceIdentifier(),
                    WsUrlBuilder.getDeviceModel(),
                    DeviceOs.ANDROID.os,
                    APP_SOURCE,
                    "ACCIO_MOBILE",
                    packageRegion,
                    connectionCycleId,
                    spaceTarget,
                )
            }
        } else if (packageRegion == "CN") {
            if (spaceTarget == null) {
                target.prepareSessionWithAccioCnDomain(
                    WsUrlBuilder.getDeviceIdentifier(),
                    WsUrlBuilder.getDeviceModel(),
                    DeviceOs.ANDROID.os,
                    APP_SOURCE,
                    "ACCIO_MOBILE",
                    packageRegion,
                    connectionCycleId,
                )
            } else {
                target.prepareSessionWithAccioCnDomain(
                    WsUrlBuilder.getDeviceIdentifier(),
                    WsUrlBuilder.getDeviceModel(),
                    DeviceOs.ANDROID.os,
                    APP_SOURCE,
                    "ACCIO_MOBILE",
                    packageRegion,
                    connectionCycleId,
                    spaceTarget,
                )
            }
        } else {
            if (spaceTarget == null) {
                target.prepareSessionWithAccioGlobalDomain(
                    WsUrlBuilder.getDeviceIdentifier(),
                    WsUrlBuilder.getDeviceModel(),
                    DeviceOs.ANDROID.os,
                    APP_SOURCE,
                    "ACCIO_MOBILE",
                    packageRegion,
                    connectionCycleId,
                )
            } else {
                target.prepareSessionWithAccioGlobalDomain(
                    WsUrlBuilder.getDeviceIdentifier(),
                    WsUrlBuilder.getDeviceModel(),
                    DeviceOs.ANDROID.os,
                    APP_SOURCE,
                    "ACCIO_MOBILE",
                    packageRegion,
                    connectionCycleId,
                    spaceTarget,
                )
            }
        }
    }

    /**
     * Status takes no session id; it sends APP_SOURCE, the fixed client tag and the current
     * region.
     */
    @Throws(MtopException::class)
    private fun getSessionStatusRequest(): MtopResponseWrapper? {
        return if (apiFlags.useNewApi) {
            newApi.getSessionStatus(APP_SOURCE, "ACCIO_MOBILE", SdkConstants.regionName)
        } else {
            legacyApi.getSessionStatus(APP_SOURCE, "ACCIO_MOBILE", SdkConstants.regionName)
        }
    }

    /**
     * Passes the arguments through in the same order to whichever API useNewApi selects.
     */
    @Throws(MtopException::class)
    private fun getUploadSignatureRequest(
        conversationId: String,
        requestId: String,
        fileName: String
    ): MtopResponseWrapper? {
        return if (apiFlags.useNewApi) {
            newApi.getUploadSignature(
                conversationId,
                requestId,
                fileName,
                "ACCIO_MOBILE",
                SdkConstants.regionName
            )
        } else {
            legacyApi.getUploadSignature(
                conversationId,
                requestId,
                fileName,
                "ACCIO_MOBILE",
                SdkConstants.regionName
            )
        }
    }

    /**
     * The device id arrives as a string already converted by destroySession.
     */
    @Throws(MtopException::class)
    private fun destroyVpsSession(vpsDeviceId: String): MtopResponseWrapper? {
        return if (apiFlags.useNewApi) {
            newApi.destroySession(vpsDeviceId, "ACCIO_MOBILE", SdkConstants.regionName)
        } else {
            legacyApi.destroySession(vpsDeviceId, "ACCIO_MOBILE", SdkConstants.regionName)
        }
    }
}

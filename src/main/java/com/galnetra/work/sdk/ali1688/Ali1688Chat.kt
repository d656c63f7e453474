/*
 * Opens a 1688 chat web page for a seller. open checks the ids and the account, then looks up the
 * seller's login id on the IO dispatcher. It starts the web activity only if the call is still the
 * latest and the revision, user key and gateway host captured beforehand still match. bumpRevision
 * invalidates every earlier capture and asks the web activity to close older instances.
 */
package com.galnetra.work.sdk.ali1688

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.annotation.MainThread
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.AccountSessionProvider
import unnamed.LoginIdApi
import unnamed.WsUrlBuilder

/**
 * 1688 WW chat 入口。
 *
 * 调用方传入 Activity、上下文参数和 canPresent。
 */
object Ali1688Chat {
    private const val TAG = "Ali1688Chat"
    private const val SUCCESS_CODE = "200"
    private const val AUTH_ERROR_CODE = "-32001"
    /**
     * Each open call increments this on the main thread, and an older call's response is then
     * reported as CANCELLED.
     */
    private var openSeq = 0L
    /** 上下文世代；递增后旧世代的令牌校验全部失效。 */
    private val revisionCounter = java.util.concurrent.atomic.AtomicLong()

    @MainThread
    suspend fun open(
        activity: Activity,
        havanaId: Long,
        offerId: String? = null,
        canPresent: () -> Boolean,
    ): Result {
        if (!canPresent()) return Result.CANCELLED
        // 非法卖家 / 商品 id 直接判失败。
        if (havanaId <= 0L) return Result.FAILED
        // An offer id that is non-numeric or not positive fails. For example, "abc" parses to
        // null, falls back to 0 and fails, while "123" passes.
        if (offerId != null && (offerId.toLongOrNull() ?: 0L) <= 0L) return Result.FAILED
        val seq = ++openSeq
        // 后台 I/O 前锁定上下文世代与账号；切换后结果必须丢弃。
        val revision = revisionCounter.get()
        val account = AccountSessionProvider.getCurrentAccountInfo()
        val owner = account.resolveUserKey() ?: return Result.LOGIN_REQUIRED
        val token = account.token
        if (token.isNullOrBlank()) return Result.LOGIN_REQUIRED
        val gatewayHost = WsUrlBuilder.getGatewayHost()
        val preEnv = WsUrlBuilder.isPreEnv()
        if (!isCurrent(revision, owner, gatewayHost)) return Result.CANCELLED
        try {
            val response = withContext(Dispatchers.IO) {
                // 后台 I/O 前的最后一道校验。
                if (!isCurrent(revision, owner, gatewayHost)) return@withContext null
                LoginIdApi().queryLoginId(havanaId)
            }
            // 所有条件都会求值，canPresent 与上下文校验总会被调用。
            val isLatest = seq == openSeq
            val isAlive = !activity.isFinishing && !activity.isDestroyed
            val presentable = canPresent()
            val current = isCurrent(revision, owner, gatewayHost)
            // For example, if open was called again during the lookup, seq no longer equals
            // openSeq, so this call returns CANCELLED even when the response succeeded.
            if (!isLatest || !isAlive || !presentable || !current) return Result.CANCELLED
            val data = response?.dataJsonObject
            val responseCode = data?.optString("responseCode")
            // The auth error code is checked in the return code, responseCode and msgCode before
            // the generic success check, so an auth failure is reported as AUTHORIZATION_REQUIRED
            // rather than FAILED.
            if (
                response?.retCode == AUTH_ERROR_CODE ||
                responseCode == AUTH_ERROR_CODE ||
                data?.optString("msgCode") == AUTH_ERROR_CODE
            ) {
                return Result.AUTHORIZATION_REQUIRED
            }
            if (response?.isApiSuccess != true || data == null || responseCode != SUCCESS_CODE) {
                return Result.FAILED
            }
            val sellerData = data.optJSONObject("data") ?: return Result.FAILED
            val sellerLoginId = sellerData.opt("loginId") as? String
            if (sellerLoginId.isNullOrBlank()) return Result.SELLER_NOT_FOUND

            activity.startActivity(
                Ali1688ChatWebActivity.createIntent(
                    activity,
                    Ali1688ChatWebActivity.buildCheckUrl(preEnv, sellerLoginId, offerId),
                    owner = owner,
                    gatewayHost = gatewayHost,
                    revision = revision,
                )
            )
            return Result.OPENED
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other exception is FAILED only if this call is still the latest, presentable and
            // current; otherwise it is CANCELLED.
            return if (seq == openSeq && canPresent() && isCurrent(revision, owner, gatewayHost)) Result.FAILED
            else Result.CANCELLED
        }
    }

    fun getCachedToken(
        revision: Long,
        owner: String,
        gatewayHost: String,
    ): String? {
        // Returns null if the revision was bumped or the gateway host changed since capture,
        // before the account is read.
        if (
            revisionCounter.get() != revision ||
            WsUrlBuilder.getGatewayHost() != gatewayHost
        ) return null
        val account = AccountSessionProvider.getCurrentAccountInfo()
        val token = account.token
        // The token is returned only if it is non-blank and still belongs to the captured owner.
        return if (
            token.isNullOrBlank() ||
            account.resolveUserKey() != owner
        ) null else token
    }

    /** 世代、网关与账号均未变化且令牌有效时返回 true。 */
    fun isCurrent(
        revision: Long,
        owner: String,
        gatewayHost: String,
    ): Boolean = getCachedToken(revision, owner, gatewayHost) != null

    /** 递增上下文世代使旧上下文失效，并在主线程通知 Ali1688ChatWebActivity。 */
    fun bumpRevision() {
        val revision = revisionCounter.incrementAndGet()
        // The post runs closeOlderActivity on the main thread even when this is called from
        // another thread.
        Handler(Looper.getMainLooper()).post { Ali1688ChatWebActivity.closeOlderActivity(revision) }
    }

    enum class Result {
        OPENED,
        LOGIN_REQUIRED,
        AUTHORIZATION_REQUIRED,
        SELLER_NOT_FOUND,
        FAILED,
        CANCELLED,
    }
}

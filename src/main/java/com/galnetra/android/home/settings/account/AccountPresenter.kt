/*
 * Shows account name, email and masked mobile on a settings view and submits name changes.
 * loadAccountInfo reads member data synchronously and caches the AccountInfo. refreshAccountInfo
 * requests fresh data with retries, then binds it through the main-thread handler and may
 * broadcast a name-updated event. The view is held weakly and cleared by destroy, so each view
 * call is skipped once the view is gone. updateName runs the request as a TaskFactory job and
 * passes the view a result on both the success and error paths.
 */
package com.galnetra.android.home.settings.account

import android.alibaba.member.base.AccioAccountInfoCallback
import android.alibaba.member.base.MemberInterface
import android.alibaba.member.sdk.pojo.AccioAccountInfo
import android.alibaba.member.sdk.pojo.AccountInfo
import android.nirvana.core.async.TaskFactory
import android.os.Handler
import android.os.Looper

import com.galnetra.android.home.settings.biz.NameUpdateRequest
import com.galnetra.android.home.settings.biz.UpdateNameResult
import com.alibaba.android.sourcingbase.SourcingBase

import java.lang.ref.WeakReference
import java.util.concurrent.Callable

import unnamed.NameFormatter
import unnamed.NameUpdateClient
import unnamed.AccountInfoRetryPolicy
import unnamed.UserNameBroadcast

/**
 * 账号信息页展示层逻辑。
 * 负责拉取账号信息、刷新后的姓名更新通知，以及姓名修改提交流程。
 */
class AccountPresenter(
    view: AccountContract.View,
) : AccountContract.Presenter {
    /**
     * Weak so the presenter does not keep the view alive; destroy clears it, after which the view
     * getter returns null.
     */
    private val viewRef = WeakReference(view)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set only by loadAccountInfo; a refresh that succeeds before any load binds with null here,
     * so the loginId and email fallbacks become empty.
     */
    private var cachedAccountInfo: AccountInfo? = null

    override fun destroy() {
        viewRef.clear()
    }

    private val view: AccountContract.View?
        get() = viewRef.get()

    private fun bindAccountInfo(accioAccountInfo: AccioAccountInfo?, accountInfo: AccountInfo?) {
        val nickName =
            accioAccountInfo?.nickName?.trim() ?: ""
        // Example: nickName "  Ann " shows "Ann"; a null or blank nickName trims to empty and
        // shows loginId, or "" if that is null too.
        val displayName = if (nickName.isEmpty()) accountInfo?.loginId ?: "" else nickName
        // Only an empty string falls back to the AccountInfo email; a blank one is kept as is.
        val email = accioAccountInfo?.email?.takeIf { it.isNotEmpty() }
            ?: accountInfo?.email
            ?: ""
        val mobile = getMaskedMobile(accioAccountInfo)
        view?.showAccountInfo(
            displayName,
            email,
            mobile,
            NameFormatter.capitalizeFirstWord(displayName),
        )
    }

    /**
     * 通过反射读取 maskedMobile 字段；字段不存在或读取失败时返回 null。
     */
    private fun getMaskedMobile(accountInfo: AccioAccountInfo?): String? {
        if (accountInfo == null) return null
        return runCatching {
            // getField finds only public fields; runCatching catches a missing field or failed
            // read, and a non-String value also yields null.
            val field = accountInfo.javaClass.getField("maskedMobile")
            field.get(accountInfo) as? String
        }.getOrNull()
    }

    override fun loadAccountInfo() {
        val accioAccountInfo = MemberInterface.getInstance().getAccioAccountInfo(false)
        cachedAccountInfo = MemberInterface.getInstance().getAccountInfo()
        bindAccountInfo(accioAccountInfo, cachedAccountInfo)
    }

    override fun refreshAccountInfo(notifyNameUpdated: Boolean) {
        // Attempts are counted from 1 and passed to AccountInfoRetryPolicy.shouldRetry on each
        // null result or error.
        requestAccountInfo(attempt = 1, notifyNameUpdated = notifyNameUpdated)
    }

    private fun requestAccountInfo(attempt: Int, notifyNameUpdated: Boolean) {
        // 拉取最新账号信息，结果为空或出错时按重试策略再次请求。
        MemberInterface.getInstance().requestAccioAccountInfo(
            true,
            object : AccioAccountInfoCallback {
                override fun onSuccess(accioAccountInfo: AccioAccountInfo?) {
                    // Only a null result is retried, while AccountInfoRetryPolicy allows it; once attempts
                    // run out, a null falls through to the local reload.
                    if (accioAccountInfo == null && AccountInfoRetryPolicy.shouldRetry(attempt)) {
                        // The retry is issued from the callback itself, not through mainHandler,
                        // and carries the same notify flag.
                        requestAccountInfo(attempt + 1, notifyNameUpdated)
                        return
                    }
                    // Posted so binding and the broadcast run on the main looper, whatever thread
                    // delivers the callback.
                    mainHandler.post {
                        if (accioAccountInfo != null) {
                            bindAccountInfo(accioAccountInfo, cachedAccountInfo)
                        } else if (view != null) {
                            // Falls back to locally stored member data, but only while a view
                            // exists; the broadcast below still runs either way.
                            loadAccountInfo()
                        }
                        // Qualified because the Boolean parameter shadows the method name.
                        this@AccountPresenter.notifyNameUpdated(notifyNameUpdated)
                    }
                }

                override fun onError(code: String?, msg: String?) {
                    // Every error is retried under the same policy, whatever its code or message.
                    if (AccountInfoRetryPolicy.shouldRetry(attempt)) {
                        requestAccountInfo(attempt + 1, notifyNameUpdated)
                        return
                    }
                    mainHandler.post {
                        if (view != null) {
                            loadAccountInfo()
                        }
                        this@AccountPresenter.notifyNameUpdated(notifyNameUpdated)
                    }
                }
            }
        )
    }

    private fun notifyNameUpdated(notifyNameUpdated: Boolean) {
        if (!notifyNameUpdated) return
        UserNameBroadcast.sendUserNameUpdated(
            SourcingBase.getInstance().applicationContext
        )
    }

    override fun updateName(request: NameUpdateRequest) {
        if (request.isUnchanged()) {
            // 姓名未变化时直接结束流程。
            view?.onNameUnchanged()
            return
        }
        view?.showLoading()
        TaskFactory.forJob(
            Callable {
                val result = NameUpdateClient.getInstance().updateName(request.displayName)
                result
            }
        ).success(
            { result: UpdateNameResult? ->
                val safeResult = result ?: UpdateNameResult(
                    success = false,
                    responseCode = "",
                    responseMsg = "Unknown error"
                )
                // A null job result is replaced above by a failed result with "Unknown error", so
                // the view never receives null.
                view?.let { view ->
                    view.onNameUpdateResult(safeResult)
                }
            }
        ).error(
            { error: Exception? ->
                view?.let { view ->
                    view.hideLoading()
                    // A null exception or message becomes an empty responseMsg.
                    view.onNameUpdateResult(
                        UpdateNameResult(
                            success = false,
                            responseCode = "",
                            responseMsg = error?.message ?: ""
                        )
                    )
                }
            }
        ).execute()
    }
}

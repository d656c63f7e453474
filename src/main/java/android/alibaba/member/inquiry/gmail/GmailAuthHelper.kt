package android.alibaba.member.inquiry.gmail

import android.alibaba.member.MemberManager
import android.alibaba.member.inquiry.gmail.api.OAuthCallbackResult
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.nirvana.core.async.TaskFactory
import com.galnetra.android.app.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.taobao.android.sns4android.SNSPlatform
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import unnamed.AccioDPLToast
import unnamed.MailOAuthApi

/**
 * Gmail OAuth2.0 认证帮助类
 * 负责使用 Google Sign-In 申请 Gmail 只读和发送权限
 *
 * 使用单例模式
 */
class GmailAuthHelper(private val context: Context, clientId: String? = null) {

    // Google Client ID
    // 如果为 null，则根据 MemberManager.getSNSSignInOption() 来获取对应的 id
    private val clientId: String

    /**
     * Built once in init. The server auth code is requested for the same client ID as the ID
     * token, and it is this code that exchangeAuthCode sends to the OAuth service.
     */
    private val signInOptions: GoogleSignInOptions

    init {
        // Falls back to the Google app ID from the SNS sign-in options. If neither is present,
        // construction throws IllegalStateException, which propagates out of getInstance2 and
        // getInstanceWithClientId and leaves instance null.
        val finalClientId = clientId ?: MemberManager.getSnsSignInOption()?.getSnsPlatform(SNSPlatform.PLATFORM_GOOGLE)?.appId
            ?: throw IllegalStateException("Google Client ID not available. Ensure MemberManager.getSNSSignInOption() is properly configured.")
        this.clientId = finalClientId

        // 配置 Google Sign-In 选项
        signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(this.clientId)
            .requestServerAuthCode(this.clientId)
            .requestScopes(
                Scope(SCOPE_GMAIL_SEND),
                Scope(SCOPE_GMAIL_READONLY),
                Scope(SCOPE_USERINFO_PROFILE),
                Scope(SCOPE_USERINFO_EMAIL),
            )
            .build()
    }

    // OAuth 服务实例（懒加载）
    private val authService: MailOAuthApi by lazy { MailOAuthApi.instance }


    private var signInClient: GoogleSignInClient? = null

    // 本地存储变量
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // 回调函数存储
    private var onTokenListener: ((GmailTokenModel) -> Unit)? = null
    /**
     * Each listener slot holds one function, and setting it again replaces the previous one.
     * onFailureListener is only invoked from the token exchange path.
     */
    private var onErrorListener: ((Exception) -> Unit)? = null
    private var onCancelListener: (() -> Unit)? = null
    private var onOAuthResultListener: ((OAuthCallbackResult) -> Unit)? = null
    private var onFailureListener: ((Exception) -> Unit)? = null

    /**
     * 获取 Google Sign-In Intent
     * 构建启动 Google Sign-In Activity 所需的 Intent
     *
     * @param activity 用于启动 Sign-In Intent 的 Activity
     * @return 配置好的 Google Sign-In Intent，可通过 startActivityForResult 启动
     */
    fun getSignInIntent(activity: Activity): Intent {
        // Unlike signInWithGoogle, this neither checks Play Services nor signs out first; the
        // caller launches the Intent itself.
        return getOrCreateSignInClient(activity).signInIntent
    }

    /**
     * 获取（必要时创建）Google Sign-In 客户端
     *
     * @param activity 用于创建Sign-In客户端的Activity
     * @return 配置好的Google Sign-In客户端
     */
    private fun getOrCreateSignInClient(activity: Activity): GoogleSignInClient {
        if (signInClient == null) {
            // Created once from the first Activity passed in and reused for every later call,
            // including calls with other Activities.
            signInClient = GoogleSignIn.getClient(activity, signInOptions)
        }
        return signInClient!!
    }

    /**
     * 获取上次登录的 Google 账户信息
     * 可用于检查用户是否已登录，无需重新发起登录流程
     *
     * @return 上次登录的 GoogleSignInAccount，如果未登录则返回 null
     */
    fun getLastSignedInAccount(): GoogleSignInAccount? {
        return GoogleSignIn.getLastSignedInAccount(context)
    }

    /**
     * 处理 Google Sign-In 结果并获取 serverAuthCode
     * 从 onActivityResult 调用，提取 serverAuthCode 用于 MailOAuth 集成
     *
     * @param data 来自 onActivityResult 的 Intent
     * @param callback 带有 serverAuthCode Token 或错误的 Token 回调函数
     */
    fun handleSignInResult(data: Intent?, callback: ((Result<GmailTokenModel>) -> Unit)? = null) {
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        handleSignInTask(task, callback)
    }

    /**
     * 处理 Google Sign-In 任务结果
     *
     * @param task 带有 GoogleSignInAccount 的已完成 Task
     * @param callback 带有 serverAuthCode Token 或错误的 Token 回调函数
     */
    private fun handleSignInTask(task: Task<GoogleSignInAccount>, callback: ((Result<GmailTokenModel>) -> Unit)? = null) {
        try {
            val account = task.getResult(ApiException::class.java)

            account?.let {
                // Sign-In successful
                val userEmail = it.email
                val idToken = it.idToken
                val serverAuthCode = it.serverAuthCode
                val userId = it.id

                // 其余 OauthInfo 字段使用默认值
                val tokenModel = GmailTokenModel(
                    emailAddress = userEmail,
                    idToken = idToken,
                    authToken = serverAuthCode,
                    userId = userId
                )

                // Saves the account data before the serverAuthCode check and before the
                // backend exchange; is_authorized is only set once the exchange succeeds.
                saveAccountInfo(it)

                // 确保有 serverAuthCode 才进行后续处理
                if (serverAuthCode.isNullOrEmpty()) {
                    // The tokenModel built above is not delivered on this path, though the account
                    // data has already been saved.
                    val error = Exception("ServerAuthCode is null or empty")
                    callback?.invoke(Result.failure(error))
                    onErrorListener?.invoke(error)
                    return
                }

                // 通过 MailOAuth 用 serverAuthCode 换取令牌
                exchangeAuthCode(serverAuthCode, tokenModel, callback)

            } ?: run {
                val error = Exception("Google Sign-In account is null")
                callback?.invoke(Result.failure(error))
                onErrorListener?.invoke(error)
            }
        } catch (e: ApiException) {
            handleSignInError(e, callback)
        } catch (e: Exception) {
            // Failures other than ApiException skip the cancel check and always go to the callback
            // and onErrorListener.
            callback?.invoke(Result.failure(e))
            onErrorListener?.invoke(e)
        }
    }

    /**
     * 检查用户是否已授权 Gmail 访问
     *
     * @return 如果用户已授权则返回 true，否则返回 false
     */
    fun isAuthorized(): Boolean {
        return prefs.getBoolean(KEY_IS_AUTHORIZED, false)
    }

    /**
     * 获取保存的邮箱地址
     *
     * @return 保存的邮箱地址，如果不存在则返回 null
     */
    fun getSavedEmail(): String? {
        return prefs.getString(KEY_EMAIL_ADDRESS, null)
    }

    /**
     * 获取保存的用户 ID
     *
     * @return 保存的用户 ID，如果不存在则返回 null
     */
    fun getSavedUserId(): String? {
        return prefs.getString(KEY_USER_ID, null)
    }

    /**
     * 获取保存的邮箱地址
     *
     * @return 保存的邮箱地址，如果不存在则返回 null
     */
    fun getSavedEmailAddress(): String? {
        // Reads the same key as getSavedEmail; the value may come from the OAuth service rather
        // than the Google account.
        return prefs.getString(KEY_EMAIL_ADDRESS, null)
    }

    /**
     * 处理 Google Sign-In 错误
     * 区分用户取消与其他失败情况
     *
     * 用户取消的错误代码：12501
     *
     * @param e 来自 Google Sign-In 失败的 ApiException
     * @param callback 带有错误结果的可选回调
     */
    private fun handleSignInError(e: ApiException, callback: ((Result<GmailTokenModel>) -> Unit)? = null) {
        val status = e.status
        val code = e.statusCode

        // Both the canceled status and code 12501 count as a user cancel. onCancelListener runs
        // and the callback gets a "User cancelled" failure, but onErrorListener is not invoked.
        when {
            status.isCanceled -> {
                onCancelListener?.invoke()
                callback?.invoke(Result.failure(Exception("User cancelled")))
            }
            code == ERROR_SIGN_IN_CANCELLED -> {
                onCancelListener?.invoke()
                callback?.invoke(Result.failure(Exception("User cancelled")))
            }
            else -> {
                callback?.invoke(Result.failure(e))
                onErrorListener?.invoke(e)
            }
        }
    }

    /**
     * 使用 Google Sign-In 登录
     */
    fun signInWithGoogle(activity: Activity) {
        // 检查 Google Play Services 可用性
        if (!isGooglePlayServicesAvailable(activity)) {
            onErrorListener?.invoke(Exception("Google Play Services is not available"))
            return
        }

        val client = getOrCreateSignInClient(activity)

        // Signing out first drops the cached account so the account chooser is shown again. An
        // exception here is ignored and sign-in continues.
        try {
            // 清除旧的登录状态以允许账号选择
            client.signOut()
        } catch (e: Exception) {
            // 清除失败时继续登录流程
        }

        try {
            val signInIntent = client.signInIntent
            // The result arrives in the Activity's onActivityResult under REQUEST_CODE_SIGN_IN and
            // has to be passed to handleSignInResult there.
            activity.startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN)
        } catch (e: Exception) {
            onErrorListener?.invoke(e)
        }
    }

    /**
     * 签出并撤销访问权限
     */
    fun signOutAndRevoke(activity: Activity? = null, callback: ((Result<Unit>) -> Unit)? = null) {
        try {
            val client = signInClient

            // signOut and revokeAccess are asynchronous and their tasks are not awaited. Local
            // state is cleared and success is reported right away, so success does not mean Google
            // has finished revoking. With no client and no activity, only local state is cleared.
            if (client != null) {
                // 先签出，然后撤销访问权限
                client.signOut().addOnCompleteListener { }
                client.revokeAccess().addOnCompleteListener { }
            } else if (activity != null) {
                // 通过 Activity 创建新客户端
                val newClient = getOrCreateSignInClient(activity)
                newClient.signOut()
                newClient.revokeAccess()
            }

            // 清除保存的认证状态
            clearAuthState()

            callback?.invoke(Result.success(Unit))
        } catch (e: Exception) {
            callback?.invoke(Result.failure(e))
        }
    }

    /**
     * 签出但不撤销授权
     *
     * @param activity 可选的 Activity 上下文（当 signInClient 为 null 时需要）
     * @param callback 可选的完成回调
     */
    fun signOut(activity: Activity? = null, callback: (() -> Unit)? = null) {
        val client = signInClient ?: activity?.let { getOrCreateSignInClient(it) }
        // When a client exists, state is cleared and the callback runs in the completion listener,
        // which fires whether sign-out succeeded or failed. Without a client, both happen
        // immediately.
        client?.signOut()?.addOnCompleteListener {
            clearAuthState()
            callback?.invoke()
        } ?: run {
            clearAuthState()
            callback?.invoke()
        }
    }

    /**
     * 保存账号信息
     */
    private fun saveAccountInfo(account: GoogleSignInAccount) {
        prefs.edit()
            .putString(KEY_EMAIL_ADDRESS, account.email)
            .putString(KEY_ID_TOKEN, account.idToken)
            .putString(KEY_USER_ID, account.id)
            .apply()
    }

    /**
     * 设置令牌监听器
     */
    fun setOnTokenListener(listener: (GmailTokenModel) -> Unit) {
        onTokenListener = listener
    }

    /**
     * Sets the error listener for receiving Gmail OAuth errors
     */
    fun setOnErrorListener(listener: (Exception) -> Unit) {
        onErrorListener = listener
    }

    /**
     * Sets the cancel listener for receiving Gmail OAuth cancellation events
     */
    fun setOnCancelListener(listener: () -> Unit) {
        onCancelListener = listener
    }

    /**
     * Sets the OAuth result listener for receiving OAuth callback results
     */
    fun setOnOAuthResultListener(listener: (OAuthCallbackResult) -> Unit) {
        onOAuthResultListener = listener
    }

    /**
     * Sets the failure listener for receiving Gmail OAuth failures
     */
    fun setOnFailureListener(listener: (Exception) -> Unit) {
        onFailureListener = listener
    }

    /**
     * Exchanges the serverAuthCode for tokens via MailOAuth service and handles the result
     * 交换 serverAuthCode 到后台服务的令牌，并根据需求处理 OAuth 结果
     *
     * @param authCode ServerAuthCode to exchange for access token
     * @param tokenModel Token model passed to the success callbacks
     * @param callback Optional callback for result handling
     */
    private fun exchangeAuthCode(authCode: String, tokenModel: GmailTokenModel, callback: ((Result<GmailTokenModel>) -> Unit)? = null) {
        // On success the listeners run in this order: onOAuthResultListener, onTokenListener, then
        // callback. Any failure shows a toast, then calls onFailureListener, onErrorListener, then
        // callback.
        TaskFactory.forJob {
            // Sends the serverAuthCode to the MailOAuth service
            authService.oauthCallback(
                provider = PROVIDER_GOOGLE,
                code = authCode,
                clientType = PLATFORM_ANDROID,
                scope = TYPE_MAIL
            )
        }.onSuccess { result ->
            if (result != null && result.isSuccess) {
                prefs.edit().putBoolean(KEY_IS_AUTHORIZED, true).apply()
                // Update SharedPreference with email address from OAuth callback if available
                if (result.hasValidEmail()) {
                    // The email returned by the OAuth service replaces the Google account email
                    // saved earlier, so getSavedEmail may differ from tokenModel.emailAddress.
                    prefs.edit()
                        .putString(KEY_EMAIL_ADDRESS, result.emailAddress)
                        .apply()
                }

                // Trigger OAuth result listener and success callback
                onOAuthResultListener?.invoke(result)
                onTokenListener?.invoke(tokenModel)
                callback?.invoke(Result.success(tokenModel))

            } else {
                // A null result is treated as a failure and shows the generic error toast.
                val error = Exception(result?.displayErrorMessage ?: "Unknown error")

                // Show error toast based on error code
                showErrorToast(result?.errorCode)

                // Trigger error listeners and failure callback
                onFailureListener?.invoke(error)
                onErrorListener?.invoke(error)
                callback?.invoke(Result.failure(error))
            }
        }.onFailure { e ->
            // Show error toast for general errors
            showErrorToast(null)

            // Trigger error listeners and failure callback
            onFailureListener?.invoke(e)
            onErrorListener?.invoke(e)
            callback?.invoke(Result.failure(e))
        }.start()
    }

    /**
     * Cancels Gmail OAuth authorization
     * Sends cancellation request to the OAuth service and returns result/error via callback
     *
     * @param callback Callback for handling success or error cases
     */
    fun cancelAuth(callback: CancelAuthCallback) {
        TaskFactory.forJob {
            // Sends the cancellation request for Gmail access of the current user
            authService.cancelAuth(
                provider = PROVIDER_GOOGLE,
                scopeType = TYPE_MAIL
            )
        }.onSuccess { result ->
            if (result != null && result.isSuccess) {
                // Local state is cleared only when the service confirms; on any error it is kept.
                clearAuthState()
                callback.onSuccess()
            } else {
                val errorMsg = result?.errorText ?: "Cancel auth failed"
                callback.onError(Exception(errorMsg))
            }
        }.onFailure { e ->
            callback.onError(e)
        }.start()
    }

    /**
     * 获取当前认证状态
     * 首先检查 SharedPreferences，再与上次登录的 Google 账号进行验证
     * 如果 Google 账号不存在，将自动清除本地状态
     *
     * @return AuthStatus 包含已授权和已过期/吊销状态
     */
    fun getAuthStatus(): AuthStatus {
        val isAuthorized = prefs.getBoolean(KEY_IS_AUTHORIZED, false)

        if (!isAuthorized) {
            return AuthStatus.NOT_AUTHORIZED
        }

        // 由于这是同步方法，将执行基本验证
        val lastAccount = GoogleSignIn.getLastSignedInAccount(context)

        // With no signed-in Google account, this getter wipes the whole prefs file as a side
        // effect, so later calls return NOT_AUTHORIZED.
        if (lastAccount == null) {
            // 用户未通过 Google 登录，清除状态
            clearAuthState()
            return AuthStatus.REVOKED
        }

        // 检查所需的权限是否仍然被授予
        val hasRequiredScopes = GoogleSignIn.hasPermissions(
            lastAccount,
            Scope(SCOPE_GMAIL_SEND),
            Scope(SCOPE_GMAIL_READONLY)
        )

        // Only the send and readonly scopes are checked; the profile and email scopes requested at
        // sign-in do not affect the result.
        return if (hasRequiredScopes) {
            AuthStatus.AUTHORIZED
        } else {
            AuthStatus.EXPIRED
        }
    }

    /**
     * 清除保存的认证状态
     * 当认证无效或被吊销时调用
     */
    fun clearAuthState() {
        // clear() wipes the whole gmail_auth file, including the ID token and user ID, not only
        // the authorized flag.
        prefs.edit().clear().apply()
    }

    /**
     * 异步检查认证状态
     * 立即返回 SharedPreferences 状态以实现快速访问
     * 随后通过 OAuth 服务查询并更新真实状态
     *
     * 先进行快速返回，再进行准确返回
     *
     * @param callback 使用认证状态回调的回调函数
     */
    fun checkAuthStatus(callback: GmailAuthStatusCallback) {
        // 立即使用缓存状态回调
        val cachedAuthorized = prefs.getBoolean(KEY_IS_AUTHORIZED, false)
        val cachedEmail = prefs.getString(KEY_EMAIL_ADDRESS, null)
        // The callback fires twice: first synchronously here with cached values and isFromCache =
        // true, then once more from the service result. If the service call fails, only onError
        // runs and the cached values are left as they were.
        callback.onStatusResult(cachedAuthorized, cachedEmail, true)


        // A null or negative result only sets is_authorized to false; the saved email is kept.
        TaskFactory.forJob {
            // 通过 OAuth 服务查询认证状态
            authService.queryAuthStatus(
                provider = PROVIDER_GOOGLE,
                scopeType = TYPE_MAIL
            )
        }.onSuccess { result ->
            if (result != null && result.isSuccessValue && result.isGmailAuthorizedValue) {
                // 使用新获取的信息更新 SharedPreferences
                prefs.edit().putBoolean(KEY_IS_AUTHORIZED, true).apply()
                // An empty email from the service leaves the saved one in place.
                if (!result.gmailEmailAddress.isNullOrEmpty()) {
                    prefs.edit().putString(KEY_EMAIL_ADDRESS, result.gmailEmailAddress).apply()
                }

                // 使用从 API 获取的结果通知回调
                callback.onStatusResult(
                    isAuthorized = true,
                    email = result.gmailEmailAddress,
                    isFromCache = false
                )
            } else {
                // 更新 SharedPreferences 状态
                prefs.edit().putBoolean(KEY_IS_AUTHORIZED, false).apply()

                // 通知未授权状态
                callback.onStatusResult(
                    isAuthorized = false,
                    email = null,
                    isFromCache = false
                )
            }
        }.onFailure { e ->
            callback.onError(e)
        }.start()
    }

    /**
     * 显示错误 Toast 提示用户
     * 根据错误码显示不同的错误消息
     *
     * @param errorCode 来自 OAuth 回调的错误码（可为 null）
     */
    private fun showErrorToast(errorCode: String?) {
        // Unknown and null codes fall back to the generic server error message.
        val errorMessageResId = when (errorCode) {
            "OAUTH_SCOPE_INSUFFICIENT" -> R.string.accio_inquiry_gmail_authorize_failed_tips
            "OAUTH_NO_EMAIL_ADDRESS" -> R.string.accio_inquiry_gmail_account_error
            else -> R.string.aliuser_sever_error
        }

        // 确保在主线程显示 Toast
        MainScope().launch {
            // MainScope uses Dispatchers.Main, so the toast is shown on the main thread whichever
            // thread calls this.
            AccioDPLToast.showWarning(context, context.getString(errorMessageResId))
        }
    }

    companion object {

        // 线程安全的单例实例
        @Volatile
        private var instance: GmailAuthHelper? = null

        @JvmStatic
        fun getInstance(context: Context): GmailAuthHelper {
            // Double-checked locking: the first read skips the lock once instance is set,
            // @Volatile makes the published instance visible to other threads, and the second
            // check inside synchronized stops two threads from each building one. The application
            // context is stored so the singleton never holds an Activity.
            return instance ?: synchronized(this) {
                instance ?: GmailAuthHelper(context.applicationContext).also {
                    instance = it
                }
            }
        }

        /**
         * 使用自定义 client ID 获取 GmailAuthHelper 实例
         *
         * @param context 应用上下文
         * @param clientId 自定义 Google Sign-In client ID
         * @return 带自定义 client ID 的 GmailAuthHelper 实例
         */
        @JvmStatic
        fun getInstanceWithClientId(context: Context, clientId: String): GmailAuthHelper {
            return instance ?: synchronized(this) {
                // If an instance already exists it is returned as is and clientId is not used, so
                // a custom ID only takes effect when this is the first call in the process.
                instance ?: GmailAuthHelper(context.applicationContext, clientId).also {
                    instance = it
                }
            }
        }

        private const val TAG = "GmailAuthHelper"

        // Google Sign-In 请求码
        private const val REQUEST_CODE_SIGN_IN = 1001

        // Google Sign-In 错误码
        private const val ERROR_SIGN_IN_CANCELLED = 12501

        // SharedPreferences 键
        private const val PREFS_NAME = "gmail_auth"
        private const val KEY_IS_AUTHORIZED = "is_authorized"
        private const val KEY_EMAIL_ADDRESS = "email_address"
        private const val KEY_ID_TOKEN = "id_token"
        private const val KEY_USER_ID = "user_id"

        // Gmail 权限范围
        private const val SCOPE_GMAIL_SEND = "https://www.googleapis.com/auth/gmail.send"

        private const val SCOPE_GMAIL_READONLY = "https://www.googleapis.com/auth/gmail.readonly"
        private const val SCOPE_USERINFO_PROFILE = "https://www.googleapis.com/auth/userinfo.profile"
        private const val SCOPE_USERINFO_EMAIL = "https://www.googleapis.com/auth/userinfo.email"

        // OAuth 常量
        private const val PROVIDER_GOOGLE = "google"


        private const val PLATFORM_ANDROID = "android"
        private const val PLATFORM_IOS = "ios"
        private const val TYPE_MAIL = "mail"
        private const val TYPE_DRIVE = "drive"
        private const val TYPE_BOTH = "both"

        /**
         * 检查 Google Play Services 可用性
         * @param context 应用上下文
         * @return 如果 Google Play Services 可用则返回 true，否则返回 false
         */
        @JvmStatic
        fun isGooglePlayServicesAvailable(context: Context): Boolean {
            val googleApiAvailability = GoogleApiAvailability.getInstance()
            val status = googleApiAvailability.isGooglePlayServicesAvailable(context)
            // Any other status, such as an update being required, counts as unavailable.
            return status == com.google.android.gms.common.ConnectionResult.SUCCESS
        }
        private const val PROVIDER_MICROSOFT = "microsoft"
    }

    /**
     * 用于接收 Gmail 授权状态检查结果的回调接口
     */
    fun interface GmailAuthStatusCallback {
        /**
         * 授权状态检查结果时调用
         *
         * @param isAuthorized true 表示已授权，false 表示未授权
         * @param email 如果已授权，用户的邮箱地址；否则为 null
         * @param isFromCache true 表示该结果来自缓存（快速路径），false 表示来自 OAuth 服务
         */
        fun onStatusResult(isAuthorized: Boolean, email: String?, isFromCache: Boolean)

        /**
         * 当授权状态检查遇到错误时调用，默认不做处理
         *
         * @param error 授权检查失败的异常
         */
        fun onError(error: Exception) {
        }
    }

    /**
     * 用于接收 Gmail 授权取消结果的回调接口
     */
    interface CancelAuthCallback {
        /**
         * 授权成功取消时调用
         */
        fun onSuccess()

        /**
         * 授权取消遇到错误时调用
         */
        fun onError(error: Exception)
    }


}

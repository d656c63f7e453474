/*
 * Keeps the signed-in member's state in one shared BizMember object and turns member network calls
 * into parsed results. A login session enters through loginAsync, askAccountInfo or
 * onLoginSuccess, which fill loginInfo, fetch or build accountInfo, persist it through the
 * IAccountCache and the encrypted aliId preference, and then notify the single ask-account
 * listener. The login SDK's sid is the gate for "logged in": getAccountInfoWithSid and
 * getLoginInfo return nothing without it and overwrite stored access tokens with it.
 * setAccountCache must run before initLoginAccount for a cached account to be restored at startup.
 * The remaining methods are mostly thin wrappers that check inputs, call ApiMember and parse the
 * Mtop response or its "data" key.
 */
package android.alibaba.member.sdk.biz;

import android.alibaba.member.base.models.LoginInfo;
import android.alibaba.member.data.AgreementInfo;
import android.alibaba.member.data.EmailCodeVerifyResult;
import android.alibaba.member.data.EmailVerifyResult;
import android.alibaba.member.login.agreement.LoginAgreementEntity;
import android.alibaba.member.sdk.api.ApiMember;
import android.alibaba.member.sdk.cache.IAccountCache;
import android.alibaba.member.sdk.enums.ErrorCodeEnum;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.alibaba.member.sdk.pojo.AccountVerifyResult;
import android.alibaba.member.sdk.pojo.Agreements;
import android.alibaba.member.sdk.pojo.AutoSignInResult;
import android.alibaba.member.sdk.pojo.BenefitPointResult;
import android.alibaba.member.sdk.pojo.BuyerInfoPojo;
import android.alibaba.member.sdk.pojo.ContactInfo;
import android.alibaba.member.sdk.pojo.LoginSession;
import android.alibaba.member.sdk.pojo.SingleTokenResult;
import android.alibaba.support.func.AFunc;
import android.alibaba.support.security.CipherHelper;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.content.SharedPreferences;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.nirvana.core.cache.core.db.DatabaseManager;
import android.text.TextUtils;

import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.exception.InvokeException;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.taobao.login4android.Login;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import unnamed.ExecutorRegistry;
import unnamed.LoginManager;
import unnamed.MtopRequestInterceptor;
import unnamed.ConnectivityUtils;
import unnamed.PreferenceHelper;

public class BizMember {

    public static final String TAG = "BizMember";

    public static final String LOGIN_SOURCE_KEY = "com.alibaba.intl.LOGIN_SOURCE";
    public static final String LOGIN_UI_KEY = "loginUI";
    /**
     * Preference key under which saveEncryptedAliId writes and getDecryptedAliId reads the
     * ciphered aliId; changing it makes previously stored ids unreadable.
     */
    public static final String ENCRYPTED_ALI_ID_KEY = "zxcvbnm_xxx4_0_2";

    /**
     * Notified by onLoginSuccess (success only, even for a null session) and by askAccountInfo
     * (success or failure after the account fetch).
     */
    public interface OnAskAccountInfoListener {
        void onAskAccountInfoSuccess(LoginSession loginSession);

        void onAskAccountInfoFailed(Exception e);
    }

    /**
     * Only one listener is held; setAskAccountInfoListener replaces it and
     * removeAskAccountInfoListener clears it only for the same instance.
     */
    public OnAskAccountInfoListener askAccountInfoListener;
    /**
     * Installed once by setAccountCache; while null, every cache save and clear in this class is
     * skipped and nothing survives a restart except the aliId preference.
     */
    public IAccountCache accountCache;
    /**
     * Current account, or null when none; volatile because background jobs
     * (fetchAccountInfoAfterLogin, saveSessionAsync) write it while callers read it, so methods
     * copy it to a local before use.
     */
    public volatile AccountInfo accountInfo;
    /**
     * In-memory token, aliId and loginId; filled by saveLoginInfo only when empty and rebuilt from
     * accountInfo by getLoginInfo.
     */
    public volatile LoginInfo loginInfo;

    /**
     * 会员接口封装
     */
    public ApiMember apiMember = new MtopRequestInterceptor();

    /**
     * Lazy holder idiom: the JVM initialises BizMemberHolder once, on first use, so the shared
     * instance is created thread-safely without locking.
     */
    public static BizMember getInstance() {
        return BizMemberHolder.getInstance();
    }

    /**
     * Copies registerCountry from the raw login JSON only when the parsed object lacks it and the
     * JSON has a non-empty value; for example data {"registerCountry":"US"} with an empty field
     * sets it to "US". Any parse error is swallowed and the object is left as it was.
     */
    public static void fillRegisterCountry(LoginReturnData loginReturnData, String data) {
        if (loginReturnData != null && TextUtils.isEmpty(loginReturnData.registerCountry) && !TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = JSON.parseObject(data);
                if (jsonObject != null) {
                    String registerCountry = jsonObject.getString("registerCountry");
                    if (!TextUtils.isEmpty(registerCountry)) {
                        loginReturnData.registerCountry = registerCountry;
                    }
                }
            } catch (Throwable th) {
            }
        }
    }

    /**
     * 根据scene获取singleToken
     *
     * @param scene singleToken场景
     * @return SingleTokenResult 单次token
     */
    public SingleTokenResult fetchSingleToken(final String scene) throws Exception {
        // A null scene returns null without a request; an empty scene is still sent.
        if (scene == null) {
            return null;
        }

        MtopResponseWrapper responseWrapper = apiMember.fetchSingleTokenByScene(scene);
        // A null wrapper and an API failure both become MtopException, the latter carrying the
        // server ret code and message.
        if (responseWrapper == null) {
            throw new MtopException("fetchSingleTokenByScene response null");
        } else if (!responseWrapper.isApiSuccess()) {
            throw new MtopException(responseWrapper.getRetCode(), responseWrapper.getRetMsg());
        }

        // Expects the data to hold an "object" node; org.json getJSONObject throws JSONException
        // when it is missing, which escapes as the declared Exception.
        org.json.JSONObject object = responseWrapper.getDataJsonObject().getJSONObject("object");
        return JsonMapper.json2pojo(object.toString(), SingleTokenResult.class);
    }

    public BizMember() {
    }

    /**
     * 获取买家的信息
     */
    public BuyerInfoPojo getBuyerInfo() throws Exception {
        MtopResponseWrapper responseWrapper = apiMember.getBuyerInfo();
        // Null and failed responses raise a bare Exception with no message, so callers cannot tell
        // them apart.
        if (responseWrapper == null || !responseWrapper.isApiSuccess()) {
            throw new Exception();
        }

        return responseWrapper.parseResponseDataAsObject(BuyerInfoPojo.class);
    }

    public final Context getAppContext() {
        return SourcingBase.getInstance().getApplicationContext();
    }

    /**
     * 获取LoginInfo
     */
    public LoginInfo getLoginInfo() {
        // The field is read once into a local so the merge works on one object even if another
        // thread swaps loginInfo meanwhile.
        LoginInfo loginInfo = this.loginInfo;
        // Only when a sid exists: the account's token, aliId and loginId overwrite the LoginInfo,
        // and a fresh LoginInfo is created and stored if none was held. Without a sid a held
        // LoginInfo is returned unchanged.
        AccountInfo accountInfo = getAccountInfoWithSid();
        if (accountInfo != null) {
            if (loginInfo == null) {
                loginInfo = new LoginInfo();
            }
            loginInfo.accessToken = accountInfo.accessToken;
            loginInfo.aliId = accountInfo.aliId;
            loginInfo.loginId = accountInfo.loginId;
            this.loginInfo = loginInfo;
        }

        /**
         * 避免token有多个来源不一致的情况
         * 取数据统一处理
         */
        if (null != loginInfo) {
            String currentToken = Login.getSid();
            // An empty sid leaves whatever token the LoginInfo already had.
            if (!TextUtils.isEmpty(currentToken)) {
                loginInfo.accessToken = currentToken;
            }
        }

        return loginInfo;
    }

    /**
     * 获取用户的 aliId
     */
    public String getDecryptedAliId(Context context) {
        // A null context returns an empty string rather than null and records a tracking event;
        // the preference is not read.
        if (context == null) {
            MonitorTrackInterface.getInstance().sendCustomEvent("memberAliIdIsNull", new TrackMap("case", "getDecryptedAliId_context_is_null"));
            if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                logDebug("getDecryptedAliId context null");
            }
            return "";
        }

        String encryptedAliId = PreferenceHelper.getString(context, ENCRYPTED_ALI_ID_KEY);
        String aliId = CipherHelper.getInstance().decrypt(encryptedAliId);

        // Decryption failure is detected as a non-empty stored value that decrypts to empty; the
        // event is tracked but the empty result is still returned. Nothing stored means no event.
        if (!TextUtils.isEmpty(encryptedAliId) && TextUtils.isEmpty(aliId)) {
            MonitorTrackInterface.getInstance().sendCustomEvent("memberAliIdIsNull", new TrackMap("case", "getDecryptedAliId_decrypt_err"));
            if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                logDebug("getDecryptedAliId decryptAliId error. encryptedAliId=" + encryptedAliId);
            }
        }

        return aliId;
    }

    /**
     * 构建 ifm seller key
     */
    public final String buildIfmSellerKey(String loginIdParam) {
        // Key is "isIfmSeller" plus the given loginId, else the current account's loginId, else
        // nothing; for example "abc" gives "isIfmSellerabc", and no argument with no logged-in
        // account gives "isIfmSeller".
        String key = "";
        if (!TextUtils.isEmpty(loginIdParam)) {
            key += loginIdParam;
        } else {
            String loginId = null;
            AccountInfo accountInfo = getAccountInfoWithSid();
            if (null != accountInfo) {
                loginId = accountInfo.loginId;
            }
            if (null == loginId) {
                loginId = "";
            }
            key += loginId;
        }

        return "isIfmSeller" + key;
    }

    /**
     * 获取AccountInfo，会检测是否有sid
     */
    public AccountInfo getAccountInfoWithSid() {
        // An empty sid means logged out, so null is returned even when an account is still held in
        // memory.
        String sid = Login.getSid();
        if (TextUtils.isEmpty(sid)) {
            return null;
        }

        AccountInfo info = this.accountInfo;
        if (info != null) {
            // Mutates the shared account so its accessToken follows the login SDK's current sid on
            // every call.
            info.accessToken = sid;
        }

        return info;
    }

    /**
     * 注册挽留弹窗信息
     */
    public void fetchLoginRetentionInfo(final Callback<String> callback) {
        // A null callback returns before any request is made.
        if (callback == null) {
            return;
        }
        TaskFactory
                .forJob(() -> {
                    MtopResponseWrapper responseWrapper = apiMember.getLoginRetentionInfo("app_register_retention_pop");
                    String resultData = responseWrapper.getDataAsJsonStringByDataKey("data");
                    String template = responseWrapper.getDataAsJsonStringByDataKey("template");
                    // Empty data, a literal "{}", an empty template or a template without the word
                    // "template" all count as nothing to show and yield ""; otherwise the whole
                    // data JSON is returned. Errors are also turned into "".
                    if (TextUtils.isEmpty(resultData) || TextUtils.equals("{}", resultData)
                            || TextUtils.isEmpty(template) || !template.contains("template")) {
                        return "";
                    } else {
                        return responseWrapper.getDataAsJsonString();
                    }
                })
                .success(callback::result)
                .error(throwable -> callback.result(""))
                .fireNetworkAsync();
    }

    /**
     * 请求注册注册氛围图相关信息
     *
     * @param registerType 注册类型
     * @param callback     回调
     */
    public void fetchRegisterAtmosphereInfo(final String registerType, Callback<String> callback) {
        if (callback == null) {
            return;
        }
        TaskFactory
                .forJob(() -> {
                    // The register type is sent as a one-entry JSON object, for example "email"
                    // becomes {"registerType":"email"}; the result is filtered with the same
                    // empty-data and template rules as fetchLoginRetentionInfo.
                    Map<String, String> data = new HashMap<>(4);
                    data.put("registerType", registerType);
                    MtopResponseWrapper responseWrapper = apiMember.getRegisterAtmosphereInfo("app_signup_page", JSON.toJSONString(data));
                    String resultData = responseWrapper.getDataAsJsonStringByDataKey("data");
                    String template = responseWrapper.getDataAsJsonStringByDataKey("template");
                    if (TextUtils.isEmpty(resultData) || TextUtils.equals("{}", resultData)
                            || TextUtils.isEmpty(template) || !template.contains("template")) {
                        return "";
                    } else {
                        return responseWrapper.getDataAsJsonString();
                    }
                })
                .success(callback::result)
                .error(throwable -> callback.result(""))
                .fireNetworkAsync();
    }

    /**
     * check if login
     */
    public boolean isLoggedIn() {
        // True needs both a non-empty sid and a non-null account, and as a side effect syncs the
        // account's token to the sid.
        return getAccountInfoWithSid() != null;
    }

    /**
     * 设置账户缓存，仅首次设置时生效并初始化缓存
     */
    public void setAccountCache(IAccountCache accountCache) {
        // Only the first call installs and initialises a cache; later calls are ignored while one
        // is set, so the cache cannot be swapped at runtime.
        if (this.accountCache == null) {
            this.accountCache = accountCache;
            accountCache.initCache();
        }
    }

    /**
     * 从缓存初始化登录账户
     */
    public void initLoginAccount() {
        // Without an installed cache nothing is loaded, which is why setAccountCache has to come
        // first.
        AccountInfo accountInfo = null;
        if (accountCache != null) {
            accountInfo = accountCache.getAccountInfoFromCache();
        }
        // A cached account is adopted only if it has a non-empty aliId; when the preference yields
        // a decrypted aliId it wins, otherwise the cached aliId is kept and the gap is tracked.
        if (accountInfo != null && !TextUtils.isEmpty(accountInfo.aliId)) {
            String aliId = getDecryptedAliId(getAppContext());

            if (!TextUtils.isEmpty(aliId)) {
                // 用解密出来的 aliId 覆盖掉内存缓存中的。
                accountInfo.aliId = aliId;
            } else {
                MonitorTrackInterface.getInstance().sendCustomEvent("memberAliIdIsNull", new TrackMap("case", "initLoginAccount"));
                if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                    logDebug("initLoginAccount memberAliIdEmpty");
                }
            }

            this.accountInfo = accountInfo;
        }
    }

    /**
     * 是否有账户信息且登录 SDK 中存在 userId
     */
    public boolean hasLoggedInAccount() {
        // Unlike isLoggedIn this checks the login SDK's userId instead of the sid and does not
        // touch the account's token.
        return accountInfo != null && !TextUtils.isEmpty(Login.getUserId());
    }

    /**
     * login接口调用成功后，自动调用
     */
    public AccountInfo fetchAccountInfoAfterLogin(LoginSession loginSession, boolean saveToCache) throws MtopException {
        // Runs synchronously on the caller's thread (loginAsync moves it to the network queue); a
        // null session returns null without a request.
        if (loginSession == null) {
            return null;
        }

        MtopResponseWrapper responseWrapper = apiMember.onMemberAskAccountInfo();
        if (responseWrapper != null && responseWrapper.isApiSuccess()) {
            // Assigns the shared field directly, so a response that parses to null also clears any
            // previous account and null is returned.
            accountInfo = responseWrapper.parseResponseDataAsObject(AccountInfo.class);
            if (accountInfo != null) {
                // Identity fields come from the session, not the server payload, and the session's
                // userId is persisted encrypted before the status check.
                accountInfo.accessToken = loginSession.sid;
                accountInfo.email = loginSession.email;
                accountInfo.loginId = loginSession.nick;
                accountInfo.aliId = loginSession.userId;

                saveEncryptedAliId(getAppContext(), loginSession.userId);

                // Only an "enabled" account with saveToCache set is written to the cache. Example:
                // status "disabled" clears the field but still returns the parsed account; status
                // "enabled" with saveToCache false keeps the field and returns it uncached.
                if ("enabled".equals(accountInfo.personStatus) && saveToCache) {
                    if (accountCache != null) {
                        accountCache.saveAccountInfoToCache(accountInfo);
                    }
                } else {
                    AccountInfo info = accountInfo;
                    if (!"enabled".equals(accountInfo.personStatus)) {
                        accountInfo = null;
                    }

                    return info;
                }
            }
            return accountInfo;
        } else if (responseWrapper == null) {
            throw new RuntimeException("response is null");
        } else {
            throw new RuntimeException("response failed" + responseWrapper.getRetCode() + " " + responseWrapper.getRetMsg());
        }
    }

    /**
     * logout method
     */
    public void logout(AccountInfo accountInfo) {
        // The SDK session is ended first, then in-memory state; the cache clear and database reset
        // run only when a cache is installed.
        Login.logout();
        clearLoginInfo();

        this.accountInfo = null;
        if (this.accountCache != null) {
            accountCache.clearAccountCache();
            DatabaseManager.resetInstance();
        }

        // The argument rather than the field is passed on, since the field has already been nulled
        // above.
        LoginManager.getInstance().onLogout(accountInfo);
    }

    /**
     * 手机验证码登录
     */
    public LoginReturnData loginWithMobileCaptcha(String countryCode, String mobile, String captcha, String scene, String captchaToken) throws MtopException, JSONException {
        // captcha and scene may be empty; the captcha token is required. The remaining literals
        // ("App", "mobile", "86", null) are passed as fixed arguments.
        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(mobile) || TextUtils.isEmpty(captchaToken)) {
            throw new MtopException("captchaLogin params error");
        }
        MtopResponseWrapper responseWrapper = apiMember.mobileCaptchaLogin(countryCode, mobile, captcha, "App", scene, "mobile", "86", captchaToken, null);
        return parseLoginResponse(responseWrapper);
    }

    /**
     * 自动使用扫码
     */
    public AutoSignInResult autoSignInByScanQrCode(String qrCode) throws MtopException {
        // Needs an account in memory, whose aliId is sent with the "icbu" value; without one null
        // is returned and no request is made.
        if (accountInfo == null) {
            return null;
        }

        return apiMember.onAutoSignInScanQrCodeForIcbu(qrCode, "icbu", accountInfo.aliId);
    }

    /**
     * 外部手动登录后，根据Session通知BizMember get Account
     * 新增save LoginInfo操作
     */
    public void onLoginSuccess(LoginSession loginSession) {
        // Makes no network call: it fills loginInfo if empty and overlays the session onto
        // accountInfo before notifying the listener.
        if (loginSession != null) {
            saveLoginInfo(loginSession.sid, loginSession.userId, loginSession.nick);
            saveAccountInfoFromSession(loginSession);
        }

        OnAskAccountInfoListener listener = askAccountInfoListener;
        if (listener != null) {
            listener.onAskAccountInfoSuccess(loginSession);
        }
    }

    /**
     * Fetches and saves the account of a new session (loginAsync), then tells the ask-account
     * listener: success with the session, or failure.
     */
    public void askAccountInfo(final LoginSession loginSession) {
        loginAsync(loginSession, () -> {
            // Copying the listener to a local keeps a concurrent removeAskAccountInfoListener from
            // nulling it between the check and the call.
            OnAskAccountInfoListener listener = askAccountInfoListener;
            if (listener != null) {
                listener.onAskAccountInfoSuccess(loginSession);
            }
        }, () -> {
            OnAskAccountInfoListener listener = askAccountInfoListener;
            if (listener != null) {
                listener.onAskAccountInfoFailed(new Exception("account info not available"));
            }
        });
    }

    /**
     * 异步登录接口，查询AccountInfo信息，并保存到Database
     */
    public void loginAsync(final LoginSession loginSession,
                           final AFunc onSuccess,
                           final AFunc onFailed) {

        // Login info is stored and the session registered with MtopClient before the fetch job is
        // queued.
        if (loginSession != null) {
            saveLoginInfo(loginSession.sid, loginSession.userId, loginSession.nick);
            MtopClient.registerMultiAccountSession(loginSession.sid, loginSession.userId);
        }

        TaskFactory
                .forJob(() -> getInstance().fetchAccountInfoAfterLogin(loginSession, true))
                .success(AccountInfo -> {
                    if (AccountInfo == null) {
                        clearLoginInfo();

                        if (onFailed != null) {
                            onFailed.call();
                        }
                    } else {
                        if (onSuccess != null) {
                            onSuccess.call();
                        }
                        LoginManager.getInstance().onLoginSuccess(AccountInfo.aliId, AccountInfo.loginId);
                    }
                })
                .error(throwable -> {
                    // Any thrown error also clears loginInfo before onFailed, so a failed login
                    // leaves no stale token in memory.
                    BizMember.this.clearLoginInfo();

                    if (onFailed != null) {
                        onFailed.call();
                    }
                })
                .fire(ExecutorRegistry.getNetworkQueue());
    }

    /**
     * 手机号一键登录
     */
    public LoginReturnData oneKeyLogin(String country, String mobile, String token, String requestId, String scene, String captchaToken) throws MtopException, JSONException {
        // Only country and mobile are checked; token, requestId, scene and captchaToken are passed
        // through as given.
        if (TextUtils.isEmpty(country) || TextUtils.isEmpty(mobile)) {
            throw new MtopException("oneKeyMobileLogin params error");
        }
        MtopResponseWrapper responseWrapper = apiMember.oneKeyMobileLogin(country, mobile, token, requestId, scene, "App", captchaToken, null);
        return parseLoginResponse(responseWrapper);
    }

    /**
     * Shared by all login calls: null or failed responses throw, so the "captchaLogin" text
     * appears for every caller.
     */
    public final LoginReturnData parseLoginResponse(MtopResponseWrapper mtopResponseWrapper) throws MtopException, JSONException {
        if (mtopResponseWrapper == null) {
            throw new MtopException("captchaLogin response null");
        } else if (!mtopResponseWrapper.isApiSuccess()) {
            throw new MtopException(mtopResponseWrapper.getRetCode(), mtopResponseWrapper.getRetMsg());
        }
        org.json.JSONObject dataObject = mtopResponseWrapper.getDataJsonObject();
        // A responseCode is enforced only when present; any value other than the OK code throws
        // with that code and the server's responseMsg, while a payload without the key goes on to
        // parse "data".
        if (dataObject.has("responseCode") && dataObject.optInt("responseCode") != ErrorCodeEnum.OK.getCode().intValue()) {
            throw new MtopException(dataObject.optInt("responseCode"), dataObject.optString("responseMsg"));
        }
        // getString throws JSONException when "data" is absent; the raw string is kept on the
        // result and also used to fill registerCountry.
        String data = dataObject.getString("data");
        LoginReturnData loginReturnData = JSON.parseObject(data, LoginReturnData.class);
        loginReturnData.data = data;
        fillRegisterCountry(loginReturnData, data);
        return loginReturnData;
    }

    /**
     * Does not check isApiSuccess; it returns the server's responseCode from the raw response
     * data, and getInt throws JSONException if that key is missing.
     */
    public final int parseCaptchaSentResult(MtopResponseWrapper responseWrapper) throws MtopException, JSONException {
        if (responseWrapper == null) {
            throw new MtopException("sendEmailCaptcha response null");
        }
        org.json.JSONObject dataObject = responseWrapper.getMtopResponse().getDataJsonObject();
        return dataObject.getInt("responseCode");

    }

    /**
     * 预验证Email是否注册过
     *
     * @param email
     */
    public EmailVerifyResult checkEmailPreVerify(String email) throws MtopException {
        // An empty email returns null without a request; the "data" node is parsed without
        // checking for API success.
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        MtopResponseWrapper response = apiMember.preVerifyEmail(email, "App");

        String dataJsonStr = response.getDataAsJsonStringByDataKey("data");

        return JSON.parseObject(dataJsonStr, EmailVerifyResult.class);
    }

    /**
     * Fire and forgot
     */
    public void pushCoupon(final String loginId, final String couponId) {
        // The job's result is ignored and no success or error handlers are attached.
        TaskFactory
                .forJob(() -> {
                    apiMember.pushCouponInfo(loginId, couponId);
                    return false;
                })
                .fireNetworkAsync();
    }

    /**
     * 查询入驻协议
     *
     * @param chargeType
     */
    public Agreements queryAgreements(String chargeType) throws MtopException {
        MtopResponseWrapper response = apiMember.queryAgreement(chargeType);
        String dataJsonStr = response.getDataAsJsonStringByDataKey("data");
        return JSON.parseObject(dataJsonStr, Agreements.class);
    }


    // query login agreements.
    public LoginAgreementEntity queryLoginAgreement(String chargeType) throws MtopException {
        // A null charge type is sent as an empty string; failed calls and parse errors both yield
        // null.
        if (chargeType == null) {
            chargeType = "";
        }
        MtopResponseWrapper responseWrapper = apiMember.queryLoginAgreement(chargeType);
        if (responseWrapper != null && responseWrapper.isApiSuccess()) {
            org.json.JSONObject object = responseWrapper.getDataJsonObject();
            try {
                return LoginAgreementEntity.parse(object);
            } catch (Exception w) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 查询会员专属好礼
     */
    public BenefitPointResult queryBenefitPoints(String page) throws MtopException {
        // Empty language becomes "en", "zh-Hans" or "zh_CN" in any letter case becomes "zh_hans",
        // and others pass through, for example "ZH_cn" to "zh_hans" and "fr" to "fr".
        String lang = SourcingBase.getInstance().getRuntimeContext().getCurrentLanguage();
        if (TextUtils.isEmpty(lang)) {
            lang = "en";
        } else if ("zh-Hans".equalsIgnoreCase(lang) || "zh_CN".equalsIgnoreCase(lang)) {
            lang = "zh_hans";
        }
        MtopResponseWrapper response = apiMember.queryBenefitPoints(page, lang);
        String dataJsonStr = response.getDataAsJsonStringByDataKey("data");
        return JSON.parseObject(dataJsonStr, BenefitPointResult.class);
    }

    /**
     * 获得用户保护协议内容
     */

    public AgreementInfo queryUserProtectedAgreement(String type, String app) throws MtopException {
        // The agreement is parsed from the "entity" key of the response data.
        return apiMember.queryUserProtected(type, app, "app")
                .parseResponseFromDataKeyAsObject("entity", AgreementInfo.class);
    }

    /**
     * 请求买家信息
     *
     * @param callback
     */
    public void fetchBuyerProfileInfo(final Callback<String> callback) {
        // Failed or null responses deliver "" to the callback; no error handler is attached.
        TaskFactory.forJob(() -> {
            MtopResponseWrapper responseWrapper = apiMember.requestBuyerProfileInfo();
            if (responseWrapper != null && responseWrapper.isApiSuccess()) {
                return responseWrapper.getDataAsJsonString();
            } else {
                return "";
            }
        }).success(callback::result)
                .fireNetworkAsync();
    }

    /**
     * 存储 encrypt aliId
     */
    public void saveEncryptedAliId(Context context, String aliId) {
        // A null context returns without writing; an empty aliId is tracked but still written,
        // which overwrites any stored id with that empty value.
        if (context == null) {
            MonitorTrackInterface.getInstance().sendCustomEvent("memberAliIdIsNull", new TrackMap("case", "saveEncryptAliId_context_is_null"));
            if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                logDebug("saveEncryptAliId context null");
            }
            return;
        } else if (TextUtils.isEmpty(aliId)) {
            MonitorTrackInterface.getInstance().sendCustomEvent("memberAliIdIsNull", new TrackMap("case", "saveEncryptAliId"));
            if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                logDebug("saveEncryptAliId aliId Empty");
            }
        }

        String encryptedAliId = TextUtils.isEmpty(aliId) ? aliId : CipherHelper.getInstance().encrypt(aliId);

        // An encryption that produces nothing is tracked, and the empty result is still stored, so
        // a later getDecryptedAliId returns empty.
        if (!TextUtils.isEmpty(aliId) && TextUtils.isEmpty(encryptedAliId)) {
            MonitorTrackInterface.getInstance().sendCustomEvent("memberAliIdIsNull", new TrackMap("case", "saveEncryptAliId_encrypt_err"));
            if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                logDebug("saveEncryptAliId encryptedAliId error. aliId=" + aliId);
            }
        }

        PreferenceHelper.putString(context, ENCRYPTED_ALI_ID_KEY, encryptedAliId);
    }

    /**
     * 储存ifm seller标识
     */
    public final void saveIfmSellerFlag(boolean isIfmSeller, String loginId) {
        // Flags live in the separate "ifmSeller" preferences under buildIfmSellerKey;
        // SharedPreferences.commit writes synchronously on the calling thread.
        SharedPreferences.Editor editor = PreferenceHelper.getEditor(SourcingBase.getInstance().getApplicationContext(), "ifmSeller");
        if (editor != null) {
            editor.putBoolean(buildIfmSellerKey(loginId), isIfmSeller).commit();
        }
    }


    /**
     * 发送邮箱验证码
     *
     * @param email
     * @param captcha
     */
    public int sendEmailCaptchaCode(String email, String captcha) throws MtopException, JSONException {

        // An empty email returns the PARAMS_ERROR code without a request; otherwise the server's
        // responseCode is returned.
        if (TextUtils.isEmpty(email)) {
            return ErrorCodeEnum.PARAMS_ERROR.getCode();
        }

        MtopResponseWrapper responseWrapper = apiMember.sendEmailCaptcha(email, "App", captcha, false);
        return parseCaptchaSentResult(responseWrapper);
    }

    /**
     * 邮箱验证码
     *
     * @param email
     */

    public int sendEmailCode(String email) throws MtopException, JSONException {
        if (TextUtils.isEmpty(email)) {
            return ErrorCodeEnum.PARAMS_ERROR.getCode();
        }
        // Reads responseCode from the raw response data just as parseCaptchaSentResult does.
        MtopResponseWrapper responseWrapper = apiMember.sendEmailCode(email, "App");
        org.json.JSONObject dataObject = responseWrapper.getMtopResponse().getDataJsonObject();
        return dataObject.getInt("responseCode");
    }

    public int sendMobileCaptchaCode(String mobile, String captchaToken, String scene) throws MtopException, JSONException {
        // mobile and scene are required; captchaToken may be empty.
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(scene)) {
            return ErrorCodeEnum.PARAMS_ERROR.getCode();
        }
        MtopResponseWrapper responseWrapper = apiMember.sendMobileCaptcha(mobile, "App", captchaToken, false, "mobile", "86", scene);
        return parseCaptchaSentResult(responseWrapper);
    }

    /**
     * 添加默认地址
     */
    public boolean addDefaultAddress(String contact, String supplier) throws MtopException {
        // An empty contact returns false without a request; a null or empty supplier is sent as
        // "".
        if (TextUtils.isEmpty(contact)) {
            return false;
        }

        MtopResponseWrapper responseWrapper = apiMember.addDefaultAddress(contact, TextUtils.isEmpty(supplier) ? "" : supplier);
        return responseWrapper != null && responseWrapper.isApiSuccess();
    }

    /**
     * 内存保存LoginInfo
     */
    public void saveLoginInfo(String token, String aliId, String loginId) {
        // An existing LoginInfo is not overwritten here, so a new session's values replace it only
        // after clearLoginInfo or through getLoginInfo's merge with the account.
        if (loginInfo == null) {
            LoginInfo info = new LoginInfo();
            info.accessToken = token;
            info.aliId = aliId;
            info.loginId = loginId;
            loginInfo = info;
        }
    }

    /**
     * 邮件验证码
     */
    public String applyEmailCodeToken(String email) throws MtopException {
        // An empty email returns null; otherwise the token is extracted by parseTokenResponse.
        if (TextUtils.isEmpty(email)) {
            return null;
        }

        MtopResponseWrapper response = apiMember.applyEmailCodeToken(email, "App");
        return parseTokenResponse(response);
    }

    /**
     * 设置用户信息监听
     *
     * @param listener
     */
    public void setAskAccountInfoListener(OnAskAccountInfoListener listener) {
        this.askAccountInfoListener = listener;
    }

    /**
     * 获取mobile token
     *
     * @param mobile
     */
    public String applyMobileCodeToken(String mobile) throws MtopException {
        // An empty mobile returns null; the first argument is sent empty and the fixed "App",
        // "mobile" and "86" values accompany the number.
        if (TextUtils.isEmpty(mobile)) {
            return null;
        }

        MtopResponseWrapper response = apiMember.applyMobileCodeToken("", "App", "mobile", "86", mobile);
        return parseTokenResponse(response);
    }

    /**
     * 提交GGS首登引导选择标签
     */
    public void submitGgsSelectTag() {
        TaskFactory
                .forJob(() -> {
                    apiMember.submitGGSSelectTag();
                    return true;
                })
                .fireNetworkAsync();
    }

    /**
     * 取消自动登录二维码
     *
     * @param qrCode
     */
    public AutoSignInResult cancelAutoSignInQrCode(String qrCode) throws MtopException {
        if (accountInfo == null) {
            return null;
        }
        return apiMember.onAutoSignInCancelQrCodeForIcbu(qrCode, "accio", accountInfo.aliId);
    }

    /**
     * 保存用户信息至本地
     */
    public void saveSessionAsync(final LoginSession loginSession) {
        TaskFactory
                .forJob(new Job<Boolean>() {

                    @Override
                    public Boolean doJob() throws Exception {
                        // Runs only for a session with a non-empty sid and updates just the token
                        // and email of the held account; its loginId and aliId are untouched,
                        // while the session's userId goes to the encrypted preference.
                        if (loginSession != null && !TextUtils.isEmpty(loginSession.sid)) {
                            // If no account is held the job fails here and the empty error handler
                            // ends it without saving anything.
                            getAccountInfoOf(BizMember.this).accessToken = loginSession.sid;
                            getAccountInfoOf(BizMember.this).email = loginSession.email;
                            saveEncryptedAliId(getContextOf(BizMember.this), loginSession.userId);
                            IAccountCache cache = getAccountCacheOf(BizMember.this);
                            if (cache != null) {
                                cache.saveAccountInfoToCache(getAccountInfoOf(BizMember.this));
                            }
                        }
                        return true;
                    }
                })
                .success(new Success<Boolean>() {
                    @Override
                    public void result(Boolean result) {
                    }
                })
                .error(new android.nirvana.core.async.contracts.Error() {
                    @Override
                    public void error(Exception error) {
                    }
                })
                .fire(ExecutorRegistry.getNetworkQueue());
    }

    /**
     * 手机验证码登录
     *
     * @param country
     * @param mobile
     * @param captcha
     */
    public LoginReturnData captchaLogin(String country, String mobile, String captcha, String scene) throws MtopException, JSONException {
        // Only country and mobile are required; the captcha and scene are passed as given.
        if (TextUtils.isEmpty(country) || TextUtils.isEmpty(mobile)) {
            throw new MtopException("captchaLogin params error");
        }
        MtopResponseWrapper responseWrapper = apiMember.captchaLogin(country, mobile, captcha, "App", scene);
        return parseLoginResponse(responseWrapper);
    }

    /**
     * 设置switch开关
     *
     * @param enable
     * @param type
     */
    public boolean updateBindingSwitch(boolean enable, String type) {
        // True only for a non-null successful response; the "login" value is sent with every call.
        MtopResponseWrapper responseWrapper = apiMember.updateBindingSwitch(enable, type, "login");
        return responseWrapper != null && responseWrapper.isApiSuccess();
    }

    /**
     * 清除LoginInfo
     */
    public final void clearLoginInfo() {
        // Clears only loginInfo; accountInfo and the cache are kept.
        this.loginInfo = null;
    }

    /**
     * 根据Session保存用户信息到AccountInfo并序列化到数据库
     */
    public void saveAccountInfoFromSession(LoginSession loginSession) {
        // The session must be non-null; an existing account is reused, so its profile fields
        // survive while the session's identity fields overwrite it.
        if (accountInfo == null) {
            accountInfo = new AccountInfo();
        }
        accountInfo.accessToken = loginSession.sid;
        accountInfo.email = loginSession.email;
        accountInfo.loginId = loginSession.nick;
        accountInfo.aliId = loginSession.userId;

        saveEncryptedAliId(getAppContext(), loginSession.userId);

        if (accountCache != null) {
            // The database job reads the accountInfo field when it runs, not when it is queued, so
            // it saves whatever account is held at that moment.
            TaskFactory
                    .forJob(() -> {
                        accountCache.saveAccountInfoToCache(accountInfo);
                        return null;
                    })
                    .fireDbAsync();
        }
    }

    /**
     * 移除用户信息监听
     *
     * @param listener
     */
    public void removeAskAccountInfoListener(OnAskAccountInfoListener listener) {
        // Compared by identity, so removing a listener that is no longer the current one does
        // nothing.
        if (listener == this.askAccountInfoListener) {
            this.askAccountInfoListener = null;
        }
    }

    /**
     * 校验用户账户状态
     *
     * @param countryCode
     * @param mobile
     * @param area
     */
    public AccountVerifyResult verifyAccountStatus(String countryCode, String mobile, String area) throws MtopException {
        // Parses the "data" key of the response into the verification result.
        return apiMember.verifyAccountStatus(countryCode, mobile, area)
                .parseResponseFromDataKeyAsObject("data", AccountVerifyResult.class);
    }

    /**
     * 确认自动登录二维码
     *
     * @param qrCode
     */
    public AutoSignInResult confirmAutoSignInQrCode(String qrCode) throws MtopException {
        if (accountInfo == null) {
            return null;
        }
        return apiMember.onAutoSignInConfirmQrCodeForIcbu(qrCode, "icbu", accountInfo.aliId);
    }

    /**
     * 校验邮箱验证码
     *
     * @param email
     * @param captcha
     */
    public EmailCodeVerifyResult verifyEmailCode(String email, String captcha) throws MtopException, JSONException {
        // Missing input throws with the PARAMS_ERROR message instead of returning a code like the
        // send methods.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(captcha)) {
            throw new MtopException(ErrorCodeEnum.PARAMS_ERROR.getMessage());
        }
        MtopResponseWrapper response = apiMember.verifyEmailCode(email, captcha, "App");
        String dataJsonStr = response.getDataAsJsonStringByDataKey("data");

        return JSON.parseObject(dataJsonStr, EmailCodeVerifyResult.class);
    }

    public boolean deleteAccount() throws MtopException, JSONException {
        // Offline returns false without a request; otherwise the boolean "data" field is returned
        // (JSONException if absent) and no local login state is cleared here.
        if (ConnectivityUtils.isNetworkUnavailable(SourcingBase.getInstance().getApplicationContext())) {
            return false;
        }

        MtopResponseWrapper responseWrapper = apiMember.deleteAccount("App");
        org.json.JSONObject object = responseWrapper.getMtopResponse().getDataJsonObject();
        return object.getBoolean("data");
    }

    /**
     * 更新用户信息至服务器
     *
     * @param type
     * @param value
     * @param userIdForNewSms
     */
    public boolean editAccountInfo(String type, String value, String userIdForNewSms) throws MtopException {
        // Requires an account in memory even though none of its fields are sent.
        if (accountInfo == null) {
            return false;
        }

        MtopResponseWrapper responseWrapper = apiMember.editAccountInfo(type, value, userIdForNewSms);
        return responseWrapper != null && responseWrapper.isApiSuccess();
    }

    /**
     * 从服务器拉取AccountInfo信息显示到Settings信息区域，并更新缓存信息
     */
    public AccountInfo refreshAccountInfo(String temp) throws MtopException {
        // Without an account in memory nothing is requested and null is returned.
        if (accountInfo == null) {
            return null;
        }

        MtopResponseWrapper responseWrapper = apiMember.onMemberAskAccountInfo();
        if (responseWrapper != null && responseWrapper.isApiSuccess()) {
            AccountInfo accountInfo = responseWrapper.parseResponseDataAsObject(AccountInfo.class);
            // Copies only the listed profile fields onto the held object, so its accessToken and
            // loginId stay as they were, then writes the merged object to the cache.
            if (accountInfo != null && this.accountInfo != null) {
                this.accountInfo.portraitPath = accountInfo.portraitPath;
                this.accountInfo.firstName = accountInfo.firstName;
                this.accountInfo.lastName = accountInfo.lastName;
                this.accountInfo.gender = accountInfo.gender;
                this.accountInfo.address = accountInfo.address;
                this.accountInfo.zip = accountInfo.zip;

                this.accountInfo.phoneCountry = accountInfo.phoneCountry;
                this.accountInfo.phoneArea = accountInfo.phoneArea;
                this.accountInfo.phoneNum = accountInfo.phoneNum;

                this.accountInfo.faxNum = accountInfo.faxNum;
                this.accountInfo.faxArea = accountInfo.faxArea;
                this.accountInfo.faxCountry = accountInfo.faxCountry;

                this.accountInfo.originalPortraitPath = accountInfo.originalPortraitPath;
                this.accountInfo.serverLocation = accountInfo.serverLocation;
                this.accountInfo.mobileNO = accountInfo.mobileNO;
                this.accountInfo.department = accountInfo.department;
                this.accountInfo.jobTitle = accountInfo.jobTitle;
                this.accountInfo.altEmail = accountInfo.altEmail;
                this.accountInfo.companyName = accountInfo.companyName;
                this.accountInfo.isVMAccount = accountInfo.isVMAccount;
                this.accountInfo.aliId = accountInfo.aliId;
                this.accountInfo.email = accountInfo.email;
                this.accountInfo.country = accountInfo.country;
                this.accountInfo.countryFullName = accountInfo.countryFullName;
                this.accountInfo.serviceType = accountInfo.serviceType;
                this.accountInfo.personStatus = accountInfo.personStatus;
                this.accountInfo.businessTypes = accountInfo.businessTypes;
                this.accountInfo.isGoldSupplier = accountInfo.isGoldSupplier;
                this.accountInfo.joiningYears = accountInfo.joiningYears;
                this.accountInfo.hasTAService = accountInfo.hasTAService;
                this.accountInfo.haveQuotePrivilege = accountInfo.haveQuotePrivilege;
                this.accountInfo.emailUnverified = accountInfo.emailUnverified;
                this.accountInfo.companyIncompleted = accountInfo.companyIncompleted;

                if (this.accountInfo != null && accountCache != null) {
                    accountCache.saveAccountInfoToCache(this.accountInfo);
                }
            }
            // Returns the freshly parsed object, not the merged account held in the field.
            return accountInfo;
        } else {
            return null;
        }
    }

    /**
     * 拉取账户信息
     */
    public ContactInfo fetchContactInfo(String accountType) throws MtopException, InvokeException {
        // Needs an account in memory; a null or failed response yields null.
        if (accountInfo == null) {
            return null;
        }

        MtopResponseWrapper responseWrapper = apiMember.onMemberAskRelatedAccountInfoNew(accountType);
        if (responseWrapper != null && responseWrapper.isApiSuccess()) {
            return responseWrapper.parseResponseDataAsObject(ContactInfo.class);
        } else {
            return null;
        }
    }

    public String fetchCountryAreaCode(boolean isVnVersion) {
        // Returns the raw "data" JSON string of the response, unparsed.
        MtopResponseWrapper responseWrapper = apiMember.fetchCountryAreaCode(isVnVersion);
        return responseWrapper.getDataAsJsonStringByDataKey("data");
    }

    public ApiMember getApiMember() {
        return apiMember;
    }

    /**
     * 从result中解析token
     */
    public final String parseTokenResponse(MtopResponseWrapper result) throws MtopException {
        // Used for both email and mobile tokens, so the "applyEmailCodeToken" text appears for
        // either caller.
        if (result == null) {
            throw new MtopException("applyEmailCodeToken response null");
        }

        if (!result.isApiSuccess()) {
            throw new MtopException(result.getRetCode(), result.getRetMsg());
        }

        // Empty data yields null; for example data {"token":"t1"} gives "t1", and data without a
        // token key gives null.
        String data = result.getDataAsJsonStringByDataKey("data");
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        try {
            JSONObject jsonObj = JSON.parseObject(data);
            if (jsonObj != null) {
                return jsonObj.getString("token");
            } else {
                return null;
            }
        } catch (Exception e) {
            // Parse failures are rethrown as MtopException carrying the original message.
            throw new MtopException("parse token failed: " + e.getMessage());
        }
    }

    /**
     * Holds the shared instance that getInstance returns, created when this class is first loaded.
     */
    public static class BizMemberHolder {
        public static final BizMember instance = new BizMember();

        public static BizMember getInstance() {
            return instance;
        }
    }

    /**
     * Receives one result from the asynchronous fetch methods; on their error paths it receives
     * "".
     */
    public interface Callback<T> {
        void result(T o);
    }

    public final void logDebug(String message) {
    }

    /**
     * Read the current field values at call time; used by the anonymous job in saveSessionAsync.
     */
    public static AccountInfo getAccountInfoOf(BizMember instanceObject) {
        return instanceObject.accountInfo;
    }

    public static Context getContextOf(BizMember instanceObject) {
        return instanceObject.getAppContext();
    }

    public static IAccountCache getAccountCacheOf(BizMember instanceObject) {
        return instanceObject.accountCache;
    }
}

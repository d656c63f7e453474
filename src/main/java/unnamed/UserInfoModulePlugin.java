/*
 * Answers the hybrid container's asynchronous user calls by matching the method name to a handler,
 * which reads login state and account data from MemberInterface and replies through the
 * ResultCallback. Queries answer at once. Login either answers from an existing session, after an
 * optional cookie refresh, or opens the login page and parks the callback in two static listeners.
 * Those listeners reply with fromLogin or notLogin and then unregister themselves. Because the
 * listener fields are static, all plugin instances share one pending login, and a newer login call
 * redirects the listeners to its own callback.
 */
package unnamed;

import android.alibaba.member.authlife.LoginCancelListener;
import android.alibaba.member.authlife.LoginPageOpenListener;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.alibaba.support.hybird.HybridFacade;
import android.alibaba.support.hybird.plugin.AliPlugin;
import android.alibaba.support.hybird.service.FreeLoginService;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.android.intl.hybrid.callback.FreeLoginCallback;
import com.alibaba.android.intl.hybrid.models.FreeLoginCookieInfo;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.HybridResultCallback;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 1.login() 这个方法来设置登录成功后是否需要刷新Cookie
 * 2.isLogin() 是 login() 的基础，isLogin() 是判断登录与否，并不包括刷新Cookie
 * 3.登录成功，如果不需要刷新Cookie，在返回前，调用notifyLoginType(String type); 告诉对方，登录成功的类型，
 * 比如fromLogin(登录), fromSession:(已经登录)
 */
public class UserInfoModulePlugin extends BaseModulePlugin {
    public static final String TAG = "UserInfoModulePlugin";

    /**
     * Request code given to startLoginForResult when the login page is opened.
     */
    public static final int LOGIN_REQUEST_CODE = 1025;

    /**
     * Shared by all plugin instances: set by registerListeners, nulled by unregisterListeners, and
     * reused rather than recreated while set.
     */
    public static InnerAuthListener authListener = null;
    public static InnerLoginCancelListener cancelListener = null;

    /**
     * Values for the "type" key in a success result, e.g. {"type":"fromSession"} when a session
     * already exists.
     */
    public static final String FROM_LOGIN_TYPE = "fromLogin";
    public static final String FROM_SESSION_TYPE = "fromSession";
    public static final String NOT_LOGIN_TYPE = "notLogin";

    /**
     * Replies {"type": type} as success and does nothing for a null callback; the listeners and
     * cookie callbacks use it to finish a login.
     */
    public static void notifyLoginType(String type, ResultCallback callback) {
        sendTypeSuccess(type, callback);
    }

    /**
     * Not being logged in is reported as a success result with type notLogin, not as a failure.
     */
    public static void notifyNotLoggedIn(ResultCallback callback) {
        sendNotLoggedIn(callback);
    }

    public static void releaseLoginListeners() {
        unregisterListeners();
    }

    /**
     * Removes the current listener objects from all three MemberInterface lists, then clears the
     * fields so the next registration creates new objects. The auth listener is removed twice
     * because it is added both as a lifecycle listener and as a page-open listener.
     */
    private static void unregisterListeners() {
        Logger5.log(TAG, "do unRegisterAuthLifecycleListener");
        MemberInterface memberInterface = MemberInterface.getInstance();
        memberInterface.removeAuthLifecycleListener(authListener);
        memberInterface.removeLoginPageOpenListener(authListener);
        memberInterface.removeLoginCancelListener(cancelListener);
        authListener = null;
        cancelListener = null;
    }

    /**
     * Existing listeners are updated in place. A second login call before the first finishes moves
     * them to the newer context, flag and callback, and these listeners never reply to the earlier
     * callback.
     */
    private static void registerListeners(Context context, ResultCallback callback,
            boolean isForceRefreshCookie) {
        Logger5.log(TAG, "do registerAuthLifecycleListener");
        MemberInterface memberInterface = MemberInterface.getInstance();
        if (authListener == null) {
            authListener = new InnerAuthListener(context, callback, isForceRefreshCookie);
        } else {
            authListener.updateListener(context, callback, isForceRefreshCookie);

        }
        memberInterface.addAuthLifecycleListener(authListener);
        memberInterface.addLoginPageOpenListener(authListener);
        if (cancelListener == null) {
            cancelListener = new InnerLoginCancelListener(callback);
        } else {
            cancelListener.updateCallback(callback);
        }
        memberInterface.addLoginCancelListener(cancelListener);
    }


    private static void sendNotLoggedIn(ResultCallback callback) {
        if (callback != null) {
            JSONObject resultData = new JSONObject();
            resultData.put("type", NOT_LOGIN_TYPE);
            callback.sendResult(Result.setResultSuccess(resultData));
        }
    }

    private static void sendTypeSuccess(String loginType, ResultCallback callback) {
        if (callback != null) {
            JSONObject resultData = new JSONObject();
            resultData.put("type", loginType);
            callback.sendResult(Result.setResultSuccess(resultData));
        }
    }

    /**
     * isForeground is true only when aliId is non-empty and equals the account's aliId; e.g. a
     * current id "a1" marks only entries whose aliId is "a1". accountInfo must be non-null.
     */
    private JSONObject buildSessionJson(String aliId, AccountInfo accountInfo) {
        boolean isForeground
                = !TextUtils.isEmpty(aliId) && aliId.equals(accountInfo.aliId);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("loginId", accountInfo.loginId);
        jsonObject.put("aliId", accountInfo.aliId);
        jsonObject.put("isForeground", isForeground);
        jsonObject.put("accessToken", accountInfo.accessToken);
        return jsonObject;
    }

    /**
     * Copies account fields into a flat JSON object. Some values appear under two keys: mobileNO
     * as mobileNO and mobilePhoneNumber, country as country and countryAbbr, and portraitPath as
     * portraitPath and userPhotoUrl.
     */
    private JSONObject buildAccountJson(AccountInfo accountInfo) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", accountInfo.accessToken);
        jsonObject.put("serviceType", accountInfo.serviceType);
        jsonObject.put("personStatus", accountInfo.personStatus);
        jsonObject.put("vaccountId", accountInfo.vaccountId);
        jsonObject.put("lastName", accountInfo.lastName);

        jsonObject.put("country", accountInfo.country);
        jsonObject.put("hasTAService", accountInfo.hasTAService);
        jsonObject.put("isVMAccount", accountInfo.isVMAccount);
        jsonObject.put("loginId", accountInfo.loginId);

        jsonObject.put("gender", accountInfo.gender);
        jsonObject.put("jobTitle", accountInfo.jobTitle);
        jsonObject.put("companyName", accountInfo.companyName);

        jsonObject.put("phoneNum", accountInfo.phoneNum);

        jsonObject.put("mobileNO", accountInfo.mobileNO);

        jsonObject.put("mobilePhoneNumber", accountInfo.mobileNO);
        jsonObject.put("phoneCountry", accountInfo.phoneCountry);
        jsonObject.put("aliId", accountInfo.aliId);

        jsonObject.put("originalPortraitPath", accountInfo.originalPortraitPath);
        jsonObject.put("haveQuotePrivilege", accountInfo.haveQuotePrivilege);
        jsonObject.put("department", accountInfo.department);

        jsonObject.put("joiningYears", accountInfo.joiningYears);
        jsonObject.put("email", accountInfo.email);
        jsonObject.put("memberId", accountInfo.memberId);

        jsonObject.put("zip", accountInfo.zip);
        jsonObject.put("address", accountInfo.address);
        jsonObject.put("countryFullName", accountInfo.countryFullName);
        jsonObject.put("countryAbbr", accountInfo.country);
        jsonObject.put("businessTypes", accountInfo.businessTypes);

        jsonObject.put("serverLocation", accountInfo.serverLocation);
        jsonObject.put("portraitPath", accountInfo.portraitPath);
        jsonObject.put("faxArea", accountInfo.faxArea);
        jsonObject.put("firstName", accountInfo.firstName);
        jsonObject.put("faxNum", accountInfo.faxNum);
        jsonObject.put("faxCountry", accountInfo.faxCountry);
        jsonObject.put("isGoldSupplier", accountInfo.isGoldSupplier);
        jsonObject.put("phoneArea", accountInfo.phoneArea);
        jsonObject.put("isAdmin", accountInfo.isAdmin);
        jsonObject.put("userPhotoUrl", accountInfo.portraitPath);

        String allAccountParams = accountInfo.allAccountParam;
        // A present allAccountParam string is parsed with fastjson, so it nests as JSON instead of
        // appearing as a quoted string; a null one is stored as null.
        jsonObject.put("accountInfo", allAccountParams == null ? null : JSON.parse(allAccountParams));

        // hasCertificated is added only in the seller app, and any Throwable while reading it is
        // swallowed so the rest of the result is still returned.
        if (SourcingBase.getInstance().getRuntimeContext().isSellerApp()) {
            try {
                jsonObject.put("hasCertificated", accountInfo.hasCertificated);
            } catch (Throwable e) {
                // ignore
            }
        }
        return jsonObject;
    }

    /**
     * 调用登录
     */
    public void handleLogin(final Context context, final JSONObject parameters,
            final ResultCallback callback) {
        // requestCookie decides whether cookies are refreshed after login; it stays false when
        // parameters are null or lack the key.
        boolean isForceRefreshCookie = false;
        if (parameters != null && parameters.containsKey("requestCookie")) {
            isForceRefreshCookie = parameters.getBoolean("requestCookie");
        }

        MemberInterface memberInterface = MemberInterface.getInstance();
        // When a session already exists the login page is not opened, and the reply is
        // fromSession, sent either at once or after the cookie refresh finishes.
        if (memberInterface.hasLogin()) {
            if (!isForceRefreshCookie) {
                sendTypeSuccess(FROM_SESSION_TYPE, callback);
            } else {
                Logger5.log(TAG, "start autoLoginForWebview when UserInfoModulePlugin isHasLogin True");
                // Success and failure are only tracked as events; the reply is sent from
                // onWriteCookieFinish.
                FreeLoginService.refreshCookieInternal(context, "", new FreeLoginCallback() {
                    @Override
                    public void onWriteCookieSuccess(String currentCookie) {
                        MonitorTrackInterface.getInstance().trackEvent("FreeLogin", new TrackMap("result", "success").addMap("type", "after"));
                    }

                    @Override
                    public boolean onInterceptCookieInfo(FreeLoginCookieInfo freeLoginCookieInfo) {
                        return false;
                    }

                    @Override
                    public void onWriteCookieFailed(Exception e) {
                        // The tracked failure event includes errMsg only when an exception was
                        // supplied.
                        if (e == null) {
                            MonitorTrackInterface.getInstance().trackEvent("FreeLogin", new TrackMap("result", "failure").addMap("type", "after"));
                        } else {
                            MonitorTrackInterface.getInstance().trackEvent("FreeLogin", new TrackMap("result", "failure").addMap("type", "after").addMap("errMsg", e.toString()));
                        }
                    }

                    @Override
                    public void showLoadingDialog() {

                    }

                    @Override
                    public void dismissLoadingDialog() {

                    }

                    @Override
                    public void onWriteCookieFinish() {
                        // The refresh flag is reset before replying, whether or not the cookie
                        // write succeeded.
                        FreeLoginService.resetRefreshFlag();
                        notifyLoginType(FROM_SESSION_TYPE, callback);
                    }
                }, true);
            }
            // Returning here limits the listener registration and the login page below to the
            // not-logged-in case.
            return;
        }

        // The flag set here is cleared by the cancel listener or when the cookie write after login
        // finishes.
        if (isForceRefreshCookie) {
            FreeLoginService.markRefreshing();
        }
        // Listeners are registered before the login page starts, so its result events reach this
        // call's callback.
        registerListeners(context, callback, isForceRefreshCookie);
        // The context must be an Activity; any other non-null Context makes this cast throw
        // ClassCastException.
        memberInterface.startLoginForResult((Activity) context, null, null, LOGIN_REQUEST_CODE);
    }

    /**
     * Succeeds whenever an AliPlugin is present, passing the parameters as a JSON string, or ""
     * when they are null. With no AliPlugin it fails with "no method handler". The callback must
     * be non-null.
     */
    public void handleLogout(Context context, JSONObject parameters, ResultCallback callback) {
        AliPlugin aliPlugin = HybridFacade.getInstance().getAliPlugin();
        boolean isSuccess = false;
        if (aliPlugin != null) {
            String jsonParams = parameters != null ? parameters.toJSONString() : "";

            aliPlugin.logOut(context, jsonParams);
            isSuccess = true;

        }
        if (isSuccess) {
            callback.sendResult(Result.setResultSuccess(new JSONObject()));
        } else {
            callback.sendResult(Result.setResultFail("no method handler"));
        }
    }

    /**
     * With no aliId, or an empty one, the current account is used; otherwise the first listed
     * account with that aliId is used. A null list or no match fails with "not login", and a found
     * account gets isLoginIn set to 1.
     */
    public void handleGetBaseInfo(JSONObject parameters, ResultCallback callback) {
        String aliId = null;
        AccountInfo accountInfo = null;
        if (parameters != null && parameters.containsKey("aliId")) {
            aliId = parameters.getString("aliId");
        }
        if (TextUtils.isEmpty(aliId)) {
            accountInfo = MemberInterface.getInstance().getCurrentAccountInfo();
        } else {
            List<AccountInfo> accountInfos = MemberInterface.getInstance().getAccountInfoList();
            if (accountInfos != null) {
                for (AccountInfo account : accountInfos) {
                    if (aliId.equals(account.aliId)) {
                        accountInfo = account;
                        break;
                    }
                }
            }
        }

        if (accountInfo != null) {
            JSONObject data = buildAccountJson(accountInfo);
            data.put("isLoginIn", 1);
            callback.sendResult(Result.setResultSuccess(data));
        } else {
            callback.sendResult(Result.setResultFail("not login"));
        }
    }

    public void handleGetSession(JSONObject parameters, ResultCallback callback) {
        MemberInterface memberInterface = MemberInterface.getInstance();
        AccountInfo accountInfo = memberInterface.getCurrentAccountInfo();
        if (accountInfo != null) {
            // Passing the account's own aliId makes isForeground true unless that aliId is empty.
            JSONObject data = buildSessionJson(accountInfo.aliId,accountInfo);
            callback.sendResult(Result.setResultSuccess(data));
        } else {
            callback.sendResult(Result.setResultFail("not login"));
        }
    }

    public void handleGetSessions(JSONObject parameters, ResultCallback callback) {
        MemberInterface memberInterface = MemberInterface.getInstance();
        List<AccountInfo> accountInfos = memberInterface.getAccountInfoList();
        // Only a null list fails. An empty list gives success with an empty sessions array, and
        // the current aliId marks which entries are foreground.
        if (accountInfos != null) {
            String aliId = memberInterface.getCurrentAliId();
            JSONArray sessions = new JSONArray();
            for (AccountInfo accountInfo : accountInfos) {
                sessions.add(buildSessionJson(aliId,accountInfo));
            }
            JSONObject data = new JSONObject();
            data.put("sessions", sessions);
            callback.sendResult(Result.setResultSuccess(data));
        } else {
            callback.sendResult(Result.setResultFail("not login"));
        }
    }

    /**
     * Always succeeds, reporting hasLogin() as a boolean under isLogin.
     */
    public void handleIsLogin(JSONObject parameters, ResultCallback callback) {
        JSONObject isLoginData = new JSONObject();
        isLoginData.put("isLogin", MemberInterface.getInstance().hasLogin());
        callback.sendResult(Result.setResultSuccess(isLoginData));
    }

    @Override
    public String getRegisterPluginToken() {
        return "QX/I9vzbLw3p/EHPZdt5+9/hBjHugqvfcpxYx67KAnU=";
    }

    /**
     * 同步方法调用
     */
    @Override
    public Result onMethodCall(Context context, String method, JSONObject parameters) {
        // Returns null for every method; all calls are served by the asynchronous overload.
        return null;
    }

    /**
     * 异步方法调用
     */
    @Override
    public boolean onMethodCall(Context context, String method, JSONObject parameters,
            ResultCallback methodCallback) {
        // Returns true when the name matches a handler, which then replies through methodCallback;
        // unknown names return false and get no reply here.
        if ("getBaseInfo".equals(method)) {
            handleGetBaseInfo(parameters, methodCallback);
            return true;
        }

        if ("getSession".equals(method)) {
            handleGetSession(parameters, methodCallback);
            return true;
        }

        if ("getSessions".equals(method)) {
            handleGetSessions(parameters, methodCallback);
            return true;
        }

        if ("isLogin".equals(method)) {
            handleIsLogin(parameters, methodCallback);
            return true;
        }

        // A prerendering callback whose WebView is not attached gets failure code 4 and true,
        // without touching login state or listeners.
        if ("login".equals(method)) {
            // 预加载阶段禁止调用login方法
            if (methodCallback instanceof HybridResultCallback && ((HybridResultCallback) methodCallback).isPreRenderWebViewNoAttached()) {
                methodCallback.sendResult(Result.setResultFail("user.login method can not be called in prerender status", 4));
                return true;
            }

            handleLogin(context, parameters, methodCallback);
            return true;
        }

        if ("logout".equals(method)) {

            handleLogout(context, parameters, methodCallback);
            return true;
        }

        return false;
    }

    /**
     * Holds the callback for a pending login and answers it when the user cancels the login page.
     */
    public static class InnerLoginCancelListener implements LoginCancelListener {
        public static String TAG = "UserInfoModulePlugin.InnerLoginCancelListener";
        public ResultCallback callback;

        public InnerLoginCancelListener(ResultCallback callback) {
            this.callback = callback;
        }

        public void updateCallback(ResultCallback callback) {
            this.callback = callback;
        }

        /**
         * Resets the refresh flag, replies notLogin, then unregisters both listeners, so a
         * cancelled login leaves no listeners registered.
         */
        @Override
        public void onLoginCancel() {
            Logger5.log(TAG, "onLoginCancel Do ResultCallcback");
            FreeLoginService.resetRefreshFlag();
            notifyNotLoggedIn(callback);
            releaseLoginListeners();
        }
    }

    /**
     * Waits for a successful login and replies fromLogin, refreshing cookies first when requested.
     * The context is held weakly, so a pending login does not keep it reachable.
     */
    public static class InnerAuthListener extends AccountListener implements LoginPageOpenListener {
        public static final String TAG = "UserInfoModulePlugin.InnerAuthListenr";
        public WeakReference<Context> mContextWeakReference = null;
        public ResultCallback callback = null;
        public boolean mIsForceRefreshCookie = false;

        public InnerAuthListener(Context context, ResultCallback callback,
                boolean isForceRefreshCookie) {
            mContextWeakReference = new WeakReference<>(context);
            this.callback = callback;
            mIsForceRefreshCookie = isForceRefreshCookie;
        }

        /**
         * Returns null once the context has been collected, and that null is then passed to
         * refreshCookieInternal.
         */
        private Context getContext() {
            if (mContextWeakReference != null && mContextWeakReference.get() != null) {
                return mContextWeakReference.get();
            }
            return null;
        }

        /**
         * Called by registerListeners to reuse this listener for a new login call; replaces all
         * three pieces of state.
         */
        public void updateListener(Context context, ResultCallback callback,
                boolean isForceRefreshCookie) {
            mContextWeakReference = new WeakReference<>(context);
            this.callback = callback;
            mIsForceRefreshCookie = isForceRefreshCookie;
        }


        /**
         * Page-open events are accepted but ignored.
         */
        @Override
        public void onLoginPageOpen(String loginId) {
        }

        /**
         * Failed logins are ignored: listeners stay registered and the callback waits for a later
         * success or a cancel.
         */
        @Override
        public void onAccountLogin(String loginId, String aliId, boolean isSuccess) {
            Logger5.log(TAG, "onAccountLogin" + String.valueOf(isSuccess));
            if (!isSuccess) {
                return;
            }

            // Unregistering first does not affect the reply, because this object keeps its own
            // callback after the static fields are nulled.
            if (!mIsForceRefreshCookie) {
                Logger5.log(TAG, "just callback because mIsForceRefreshCookie:" + mIsForceRefreshCookie);
                releaseLoginListeners();
                notifyLoginType(FROM_LOGIN_TYPE, callback);
            } else {
                Logger5.log(TAG, "start autoLoginForWebview when UserInfoModulePlugin Auto Login Success");
                // Listeners stay registered during the refresh. When it finishes they are
                // released, the refresh flag is reset and fromLogin is sent, while success or
                // failure is only tracked.
                FreeLoginService.refreshCookieInternal(getContext(), "", new FreeLoginCallback() {
                    @Override
                    public void onWriteCookieSuccess(String currentCookie) {
                        MonitorTrackInterface.getInstance().trackEvent("FreeLogin", new TrackMap("result", "success").addMap("type", "after"));
                    }

                    @Override
                    public boolean onInterceptCookieInfo(FreeLoginCookieInfo freeLoginCookieInfo) {
                        return false;
                    }

                    @Override
                    public void onWriteCookieFailed(Exception e) {
                        if (e == null) {
                            MonitorTrackInterface.getInstance().trackEvent("FreeLogin", new TrackMap("result", "failure").addMap("type", "after"));
                        } else {
                            MonitorTrackInterface.getInstance().trackEvent("FreeLogin", new TrackMap("result", "failure").addMap("type", "after").addMap("errMsg", e.toString()));
                        }
                    }

                    @Override
                    public void showLoadingDialog() {

                    }

                    @Override
                    public void dismissLoadingDialog() {

                    }

                    @Override
                    public void onWriteCookieFinish() {
                        releaseLoginListeners();
                        FreeLoginService.resetRefreshFlag();
                        notifyLoginType(FROM_LOGIN_TYPE, callback);
                    }
                }, true);
            }
        }
    }
}

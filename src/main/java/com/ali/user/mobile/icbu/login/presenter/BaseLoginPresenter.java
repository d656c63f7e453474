/*
 * Runs the sign-in flow for a login screen. Credentials or a social token are gathered into one
 * shared LoginParam. The request goes out through UserLoginServiceImpl, wrapped in a callback that
 * reports each attempt to LoginDiagnosticReporter. The outcome is then turned into view actions
 * (toasts, alerts, web pages, the view's success hook) and tracking events. Control runs from
 * login() to unifyLogin, then the diagnostic callback, then the inner callback, then
 * updateLoginParam and loginResultAction. The server's scene, token and extMap are written back
 * into mLoginParam so that a later login(), for example from onActivityResult, continues the same
 * sign-in. mViewer is nulled by onDestory, so view access is null-checked and most call sites also
 * require isActive().
 */
package com.ali.user.mobile.icbu.login.presenter;

import android.alibaba.member.sdk.enums.ErrorCodeEnum;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.bus.route.RouteConfig;
import android.text.TextUtils;
import android.widget.Toast;

import com.galnetra.android.app.R;
import com.ali.user.mobile.app.LoginContext;
import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.base.helper.BroadCastHelper;
import com.ali.user.mobile.base.helper.LoginDataHelper;
import com.ali.user.mobile.base.helper.SDKExceptionHelper;
import com.ali.user.mobile.callback.RpcRequestCallback;
import com.ali.user.mobile.exception.RpcException;
import com.ali.user.mobile.icbu.base.BasePresenter;
import com.ali.user.mobile.icbu.login.data.LoginResponseAssembler;
import com.ali.user.mobile.icbu.login.diagnostic.LoginDiagnosticReporter;
import com.ali.user.mobile.icbu.login.policy.LoginErrorPolicy;
import com.ali.user.mobile.icbu.login.policy.LoginRegionPolicy;
import com.ali.user.mobile.icbu.login.ui.LoginRegionMismatchAlert;
import com.ali.user.mobile.icbu.navigation.NavigatorManager;
import com.ali.user.mobile.log.ApiReferer;
import com.ali.user.mobile.log.LongLifeCycleUserTrack;
import com.ali.user.mobile.log.TLogAdapter;
import com.ali.user.mobile.log.UserTrackAdapter;
import com.ali.user.mobile.login.service.impl.UserLoginServiceImpl;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.rpc.HistoryAccount;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.AliUserResponseData;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.ali.user.mobile.security.SecurityGuardManagerWraper;
import com.ali.user.mobile.utils.ResourceUtil;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.mtl.appmonitor.AppMonitor;
import com.taobao.android.sns4android.SNSPlatform;
import com.taobao.login4android.constants.LoginConstants;
import com.taobao.login4android.constants.LoginStatus;
import com.taobao.statistic.TBS;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import unnamed.RouteRequest;
import unnamed.ToastHelper;

public class BaseLoginPresenter implements BasePresenter {
    private static final String TAG = "login." + UserLoginPresenter.class.getSimpleName();
    /**
     * Set to null by onDestory. RPC callbacks and dialog click listeners recheck it, because they
     * can fire after the screen is gone.
     */
    protected BaseLoginView mViewer;
    /**
     * May be null if the constructor got null. buildLoginParam and setSnsToken create it lazily,
     * and responses rewrite its continuation fields in updateLoginParam.
     */
    protected LoginParam mLoginParam;
    /**
     * Replaced on every unifyLogin call, so onLoginSuccess always tags the processed session with
     * the id of the most recent attempt.
     */
    protected LoginDiagnosticReporter.Attempt mDiagnosticAttempt;

    public BaseLoginPresenter(BaseLoginView viewer, LoginParam loginData) {
        this.mViewer = viewer;
        mLoginParam = loginData;
        // The defaults are applied only to a param passed in. A param created later by
        // buildLoginParam gets loginType "icbu" instead.
        if (mLoginParam != null) {
            mLoginParam.loginSite = 29;
            mLoginParam.loginType = "accio";
        }
    }

    @Override
    public void onStart() {
        // Signs in automatically only when a token is already present. With no token nothing is
        // sent until the user acts.
        if (mLoginParam != null && !TextUtils.isEmpty(mLoginParam.token)) {
            login();
        }
    }

    @Override
    public void onDestory() {
        mViewer = null;
    }

    public LoginParam getLoginParam() {
        return mLoginParam;
    }

    /**
     * Overwrites account, password and agreements, and sets loginType to "icbu", replacing the
     * constructor's "accio". Fields such as token, scene or snsType from earlier calls are left as
     * they are.
     */
    public void buildLoginParam(String loginAccount, String loginPassword, List<String> agreements) {
        if (mLoginParam == null) {
            mLoginParam = new LoginParam();
        }
        mLoginParam.loginSite = 29;
        mLoginParam.loginAccount = loginAccount;
        mLoginParam.loginPassword = loginPassword;
        if (mLoginParam.externParams == null) {
            mLoginParam.externParams = new HashMap<String, String>();
        }
        // A fresh apiReferer and TID are taken on every call, so each built request carries a new
        // referer.
        mLoginParam.externParams.put("apiReferer", ApiReferer.generateApiReferer());
        mLoginParam.tid = DataProviderFactory.getDataProvider().getTID();
        mLoginParam.loginType = "icbu";
        mLoginParam.agreementIds = agreements;
    }

    /**
     * Unlike buildLoginParam, this leaves loginType, account and password untouched. The non-empty
     * snsType then steers diagnostics, success typing and page naming onto the social branch.
     */
    public void setSnsToken(String ssotoken, String snsType) {
        if (mLoginParam == null) {
            mLoginParam = new LoginParam();
        }
        mLoginParam.snsToken = ssotoken;
        mLoginParam.snsType = snsType;
        mLoginParam.loginSite = 29;
        if (mLoginParam.externParams == null) {
            mLoginParam.externParams = new HashMap<String, String>();
        }
        mLoginParam.externParams.put("apiReferer", ApiReferer.generateApiReferer());
        mLoginParam.tid = DataProviderFactory.getDataProvider().getTID();
    }

    public void cleanDataHodler() {

        // Clears the server-issued continuation (scene, token, the _ap_action marker) so the next
        // login starts fresh. It does nothing when the param came from registration or password
        // recovery, in which case those fields are kept.
        if (mLoginParam != null && !mLoginParam.isFromRegister && !mLoginParam.isFoundPassword) {
            mLoginParam.scene = null;
            mLoginParam.token = null;
            if (mLoginParam.externParams != null) {
                mLoginParam.externParams.remove("_ap_action");
            }
        }

    }

    public void onLoginFail(RpcResponse<LoginReturnData> rpcResponse) {
        // Only resets the last cookie refresh time to 0.
        LoginStatus.setLastRefreshCookieTime(0L);
    }

    public void onReceiveRegister(LoginParam loginParam, RpcResponse<LoginReturnData> rpcResponse) {
        // Reached for the REGISTER action. It only clears the token while the view is alive, and
        // unlike the other failure actions it sends no failure tracking.
        if (mViewer != null) {
            LoginReturnData loginReturnData = rpcResponse.returnValue;
            loginParam.token = null;
        }
    }

    /**
     * Sends two failure events. The first goes to the login page, or to loginSourcePage if one is
     * set, with the RPC code as arg2 and the time since sLoginRpcStartTime. The second goes to
     * Page_Account_Extend with the time since sSingleLoginStartTime. Both start times are reset to
     * 0 once used.
     */
    private void failUT(LoginParam loginParam, RpcResponse rpcResponse) {
        String page = "pwdLogin";
        String arg1 = "loginRpc_failure";
        if (loginParam.isEmailLogin) {
            page = "emailLogin";
        }
        Properties properties = new Properties();
        properties.setProperty("is_success", "F");
        // Stays "NetworkFailure" when there is no response, as in the onSystemError path after the
        // service call threw.
        String arg2 = "NetworkFailure";
        if (rpcResponse != null) {
            arg2 = String.valueOf(rpcResponse.code);
        }
        String utPage;
        // With a source page given, events land on that page and the "type" property is left out.
        // Otherwise the type is "TbLoginFailure".
        if (!TextUtils.isEmpty(loginParam.loginSourcePage)) {
            utPage = loginParam.loginSourcePage;
        } else {
            properties.setProperty("type", "TbLoginFailure");
            utPage = page;
        }

        properties.setProperty("sdkTraceId", "" + loginParam.traceId);
        properties.setProperty("loginId", "" + loginParam.loginAccount);
        properties.setProperty("site", "" + loginParam.loginSite);
        // Duration is computed as now minus the start time. For example, a start of 1000 ms and a
        // current time of 1450 ms gives "450".
        properties.setProperty("duration", "" + (System.currentTimeMillis() - LoginContext.sLoginRpcStartTime));
        LoginContext.sLoginRpcStartTime = 0;
        UserTrackAdapter.sendUT(utPage, arg1, arg2, page, properties);

        Properties singleProps = new Properties();
        singleProps.setProperty("monitor", "T");
        singleProps.setProperty("loginId", "" + loginParam.loginAccount);
        singleProps.setProperty("site", "" + loginParam.loginSite);
        singleProps.setProperty("duration", "" + (System.currentTimeMillis() - LoginContext.sSingleLoginStartTime));
        LoginContext.sSingleLoginStartTime = 0;
        UserTrackAdapter.sendUT("Page_Account_Extend", "single_login_failure", arg2, page, singleProps);
    }

    /**
     * Returns silently when either the response or its return value is null. Otherwise it hands
     * the return data and a small parameter map to LoginDataHelper.processLoginReturnData. If that
     * returns false, the login flag is reset and a region alert may be shown. If it returns true,
     * the SDK login-success local broadcast is sent.
     */
    public void onLoginSuccess(String loginType, RpcResponse<LoginReturnData> rpcResponse) {
        if (rpcResponse == null) {
            return;
        }

        LoginReturnData loginReturnData = rpcResponse.returnValue;

        if (loginReturnData == null) {
            return;
        }
        Map<String, String> param = new HashMap<String, String>();
        // An empty loginType falls back to the manual-login type string, so the map always carries
        // a "loginType" entry.
        if (!TextUtils.isEmpty(loginType)) {
            param.put("loginType", loginType);
        } else {
            param.put("loginType", LoginConstants.LoginSuccessType.TBLoginTypeManualLogin.getType());
        }
        if (mDiagnosticAttempt != null) {
            // Links the processed session back to the diagnostic attempt started in unifyLogin.
            param.put("accio_attempt_id", mDiagnosticAttempt.getAttemptId());
        }

        boolean ret = LoginDataHelper.processLoginReturnData(false, loginReturnData, param);
        if (!ret) {
            LoginStatus.resetLoginFlag();
            // The region alert needs a live activity, so it is shown only when the policy blocks
            // this login type and the view is still active.
            if (LoginRegionPolicy.shouldBlock(loginType, loginReturnData) && mViewer != null && mViewer.isActive()) {
                LoginRegionMismatchAlert.show(mViewer.getBaseActivity());
            }
        } else {
            boolean sendResult = BroadCastHelper.sendLocalBroadCast(new Intent("com.ali.user.sdk.login.SUCCESS"));
            TLogAdapter.d(TAG, "send login success broadcast finish:sendResult = " + sendResult);
        }
    }

    /**
     * Returns whether the caller should dismiss the loading indicator. It is false only on the
     * SUCCESS path with a view present, where loading stays up after the view's onSuccess gets the
     * response. SUCCESS returns early. Every other path, including a null response, ends in
     * mViewer.onError.
     */
    private boolean loginResultAction(final LoginParam loginParam, RpcResponse<LoginReturnData> rpcResponse) {
        boolean stopLoading = true;
        // The login-cost event is ended before the view check, even when the screen is gone. The
        // try/catch keeps a tracking failure from stopping result handling.
        try {
            Properties param = new Properties();
            if (!TextUtils.isEmpty(DataProviderFactory.getDataProvider().getAppkey())) {
                param.setProperty("appName", DataProviderFactory.getDataProvider().getAppkey());
            }
            TBS.Ext.commitEventEnd("Event_LoginCost", param);
        } catch (Exception e) {

        }

        // With no active view, it returns true and shows nothing.
        if (mViewer == null || !mViewer.isActive()) {
            return stopLoading;
        }

        if (rpcResponse != null) {
            String actionType = rpcResponse.actionType;
            TLogAdapter.d(TAG, "actionType=" + actionType + ", msg=" + rpcResponse.message);
            // The page name is used for the success events: emailLogin for email, the SNS
            // platform's tracking type for social logins, and pwdLogin otherwise.
            String page = "pwdLogin";
            if (loginParam.isEmailLogin) {
                page = "emailLogin";
            } else if (!TextUtils.isEmpty(loginParam.snsType)) {
                page = SNSPlatform.getUtType(loginParam.snsType);
            }
            if (actionType != null) {
                final LoginReturnData loginReturnData = rpcResponse.returnValue;
                if ("SUCCESS".equals(actionType)) {
                    Properties properties = new Properties();
                    properties.setProperty("is_success", "T");
                    properties.setProperty("sdkTraceId", "" + loginParam.traceId);
                    properties.setProperty("continueLogin", "F");
                    // Marked as a re-login when a slide check-code session id is present.
                    properties.setProperty("reLogin", TextUtils.isEmpty(loginParam.slideCheckcodeSid) ? "F" : "T");
                    if (loginParam.isFromAccount) {
                        properties.setProperty("type", "NoFirstLoginSuccessByTb");
                    } else {
                        properties.setProperty("type", "TbLoginSuccess");
                    }
                    properties.setProperty("loginId", "" + loginParam.loginAccount);
                    properties.setProperty("site", "" + loginParam.loginSite);
                    properties.setProperty("duration", "" + (System.currentTimeMillis() - LoginContext.sLoginRpcStartTime));
                    LoginContext.sLoginRpcStartTime = 0;
                    UserTrackAdapter.sendUT(page, "loginRpc_success", null, page, properties);

                    Properties monitorProps = new Properties();
                    monitorProps.setProperty("sdkTraceId", "" + loginParam.traceId);
                    monitorProps.setProperty("monitor", "T");
                    monitorProps.setProperty("site", "" + DataProviderFactory.getDataProvider().getSite());
                    monitorProps.setProperty("loginId", "" + loginParam.loginAccount);
                    monitorProps.setProperty("duration", "" + (System.currentTimeMillis() - LoginContext.sSingleLoginStartTime));
                    LoginContext.sSingleLoginStartTime = 0;
                    UserTrackAdapter.sendUT("Page_Account_Extend", "single_login_success", "", page, monitorProps);
                    // Defaults to the manual type; a social type wins over mobile. For example,
                    // snsType "google" with isMobileLogin true gives loginType "google".
                    String loginType = LoginConstants.LoginSuccessType.TBLoginTypeManualLogin.getType();
                    AppMonitor.Alarm.commitSuccess("Page_Login", "login");
                    if (mViewer != null) {
                        if (!TextUtils.isEmpty(loginParam.snsType)) {
                            loginType = loginParam.snsType;
                        } else if (loginParam.isMobileLogin) {
                            loginType = LoginConstants.LoginSuccessType.TBLoginTypeSMSLogin.getType();
                        }
                        // Loading is left showing here, so the caller will not dismiss it.
                        stopLoading = false;
                        mViewer.onSuccess(loginType, rpcResponse);
                    }
                    if (!TextUtils.isEmpty(LongLifeCycleUserTrack.getResultScene())) {
                        // The suffix is appended as spelled, "_SUCEESS", to the current
                        // long-lifecycle scene.
                        LongLifeCycleUserTrack.sendUT(LongLifeCycleUserTrack.getResultScene() + "_SUCEESS");
                    }
                    return stopLoading;
                } else {
                    //failure
                    String msg = String.valueOf(rpcResponse.code);
                    // The RPC code and message go to the failure alarm, with a null message sent
                    // as an empty string.
                    String extCode = rpcResponse.message;
                    AppMonitor.Alarm.commitFail("Page_Login", "login", msg, extCode == null ? "" : extCode);
                    // H5: when the server gives an h5Url, the web page opens with tokenType
                    // "Login" and the return data. Otherwise a toast shows the resolved message.
                    if ("H5".equals(actionType)) {
                        failUT(loginParam, rpcResponse);
                        if (!TextUtils.isEmpty(loginReturnData.h5Url)) {
                            String h5Url = loginReturnData.h5Url + "";
                            loginParam.tokenType = "Login";
                            NavigatorManager.getInstance().navToWebViewPage(mViewer.getBaseActivity(), h5Url, loginParam, loginReturnData);
                        } else {
                            mViewer.toast(resolveDisplayMessage(rpcResponse, safeDisplayMessage(rpcResponse.message)), Toast.LENGTH_SHORT);
                        }
                    } else if ("ALERT_WITH_H5".equals(actionType)) {
                        failUT(loginParam, rpcResponse);
                        String alertMsg = rpcResponse.message;
                        final String h5Url = loginReturnData.h5Url;

                        mViewer.alert("", alertMsg,
                                mViewer.getBaseActivity().getResources().getString(R.string.aliuser_common_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (mViewer != null) {
                                            NavigatorManager.getInstance().navToWebViewPage(mViewer.getBaseActivity(), h5Url, loginParam, null);
                                            mViewer.dismissAlertDialog();
                                        }
                                    }
                                }, null, null);
                    } else if ("TOAST".equals(actionType)) {
                        // Despite the action name, onReceiveToast shows a one-button alert dialog,
                        // not a toast.
                        failUT(loginParam, rpcResponse);
                        onReceiveToast(loginParam, rpcResponse);
                    } else if ("ALERT".equals(actionType)) {
                        // Same dialog as the TOAST path, built inline. The OK button only
                        // dismisses it.
                        failUT(loginParam, rpcResponse);

                        if (mViewer != null) {
                            String info = resolveDisplayMessage(rpcResponse, safeDisplayMessage(rpcResponse.message));
                            mViewer.alert("", info,
                                    mViewer.getBaseActivity().getResources().getString(R.string.aliuser_common_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            if (mViewer != null) {
                                                mViewer.dismissAlertDialog();
                                            }
                                        }
                                    }, null, null);
                        }
                    } else if ("REGISTER".equals(actionType)) {
                        // No failure tracking is sent here; only the token is cleared.
                        onReceiveRegister(loginParam, rpcResponse);
                    } else {
                        // Any other action type is tracked and shown as a short toast of the
                        // resolved message.
                        failUT(loginParam, rpcResponse);
                        if (mViewer != null) {
                            mViewer.toast(resolveDisplayMessage(rpcResponse, safeDisplayMessage(rpcResponse.message)), Toast.LENGTH_SHORT);
                        }
                    }
                }
            } else {
                // With no action type, a toast appears only when the raw message is non-blank. For
                // example, message "  " shows nothing. The raw message is the fallback, with no
                // network-error substitute.
                failUT(loginParam, rpcResponse);
                String toastMsg = rpcResponse.message;
                if (toastMsg != null && !"".equals(toastMsg.trim())) {
                    if (mViewer != null) {
                        mViewer.toast(resolveDisplayMessage(rpcResponse, rpcResponse.message), Toast.LENGTH_SHORT);
                    }
                }
            }
        }

        // Reached by every non-SUCCESS outcome, including REGISTER, a null action type and a null
        // response.
        if (mViewer != null) {
            mViewer.onError(rpcResponse);
        }
        return stopLoading;
    }

    /**
     * Social is checked first. For example, isEmailLogin true with snsType "google" gives
     * "sns_login". Email or mobile otherwise gives "captcha_login". A null param counts as a
     * password login.
     */
    private static String diagnosticFlow(LoginParam loginParam) {
        if (loginParam == null) {
            return "password_login";
        }
        if (!TextUtils.isEmpty(loginParam.snsType)) {
            return "sns_login";
        }
        return loginParam.isEmailLogin || loginParam.isMobileLogin ? "captcha_login" : "password_login";
    }

    /**
     * Matches snsType by case-insensitive substring, in order: google, microsoft, apple, alibaba.
     * For example, "GoogleSSO" gives "google", and an unmatched social type gives "unknown".
     * Mobile is checked before email, and the fallback is "email_password".
     */
    private static String diagnosticLoginMethod(LoginParam loginParam) {
        if (loginParam == null) {
            return "email_password";
        }
        if (!TextUtils.isEmpty(loginParam.snsType)) {
            String snsType = loginParam.snsType.toLowerCase(Locale.ROOT);
            if (snsType.contains("google")) {
                return "google";
            } else if (snsType.contains("microsoft")) {
                return "microsoft";
            } else if (snsType.contains("apple")) {
                return "apple";
            } else if (snsType.contains("alibaba")) {
                return "alibaba";
            }
            return "unknown";
        }
        if (loginParam.isMobileLogin) {
            return "mobile_captcha";
        }
        if (loginParam.isEmailLogin) {
            return "email_captcha";
        }
        return "email_password";
    }

    /**
     * A social login is "federated", mobile is "mobile", and everything else, including a null
     * param, is "email".
     */
    private static String diagnosticIdentifierType(LoginParam loginParam) {
        if (loginParam == null) {
            return "email";
        }
        if (!TextUtils.isEmpty(loginParam.snsType)) {
            return "federated";
        }
        return loginParam.isMobileLogin ? "mobile" : "email";
    }

    private String responseCode(RpcResponse response) {
        // Keeps null for a missing response, so diagnostics can tell "no response" apart from a
        // real code.
        return response == null ? null : String.valueOf(response.code);
    }

    /**
     * Shows a one-button alert whose OK only dismisses it. The text comes from the localized
     * business-code message, then the server message, then the network-error string.
     */
    public void onReceiveToast(LoginParam loginParam, RpcResponse<LoginReturnData> rpcResponse) {
        if (mViewer != null) {
            String info = resolveDisplayMessage(rpcResponse, safeDisplayMessage(rpcResponse.message));
            mViewer.alert("",
                    info,
                    mViewer.getBaseActivity().getResources().getString(R.string.aliuser_common_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (mViewer != null) {
                                mViewer.dismissAlertDialog();
                            }
                        }
                    }, null, null);
        }
    }

    /**
     * The base version reports false. onActivityResult returns this value for a successful
     * password-reset result.
     */
    public boolean handleFindPwdSuccess(Intent intent) {
        return false;
    }

    /**
     * Returns true in every case except an OK result for request 65537, the code
     * jumpToResetPasswordNative uses. For request 257, a "quit" action or result 0
     * (RESULT_CANCELED) clears the continuation and stops. Result 259 or 258 with data stores the
     * returned H5 query string and calls login() again.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 257 &&
                (resultCode == 258 || resultCode == 0 || resultCode == 259)) {
            // For example, result 258 with action "quit" only cleans up and does not log in.
            if ((data != null && "quit".equals(data.getStringExtra("action"))) || resultCode == 0) {
                cleanDataHodler();
                return true;
            }
            // Result 259 without data falls through both branches and does nothing.
            if (data != null && resultCode == 259) {
                if (mLoginParam != null) {
                    mLoginParam.h5QueryString = data.getStringExtra("aliusersdk_h5querystring");
                    login();
                }
            } else if (data != null) {
                // A server-set "continueLogin" marker resumes without checking mViewer here;
                // login() itself returns early if the view is gone.
                if (mLoginParam != null && mLoginParam.externParams != null
                        && "continueLogin".equals(mLoginParam.externParams.get("_ap_action"))) {
                    mLoginParam.h5QueryString = data.getStringExtra("aliusersdk_h5querystring");
                    login();
                    return true;
                }
                if (mViewer != null && mLoginParam != null) {
                    mLoginParam.h5QueryString = data.getStringExtra("aliusersdk_h5querystring");
                    login();
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 65537) {
            return handleFindPwdSuccess(data);
        }

        return true;
    }

    /**
     * Maps a business code to a localized string. Code 100 gives the account-or-password error,
     * the four verification-code enum codes give their own messages, and every other code gives
     * the generic login failure. Returns null whenever getStringSafely cannot reach an activity.
     */
    private String localizedMessageFor(final int code) {
        if (code == 100) {
            return getStringSafely(R.string.account_or_pwd_error);
        }
        if (code == ErrorCodeEnum.IV_CODE_SEND_FAIL.getCode().intValue()) {
            return getStringSafely(R.string.verification_code_send_fail);
        }
        if (code == ErrorCodeEnum.IV_CODE_TOO_FREQUENT.getCode().intValue()) {
            return getStringSafely(R.string.verification_code_send_too_frequent);
        }
        if (code == ErrorCodeEnum.IV_CODE_EXCEED_LIMIT.getCode().intValue()) {
            return getStringSafely(R.string.verification_code_exceed_limit);
        }
        if (code == ErrorCodeEnum.IV_CODE_ERROR.getCode().intValue()) {
            return getStringSafely(R.string.verification_code_error);
        }
        return getStringSafely(R.string.login_fail);
    }

    /**
     * Any non-null business code maps to some resource, with login_fail as the catch-all. So the
     * fallback is used only when LoginErrorPolicy finds no code or the string lookup returns null
     * or empty.
     */
    public String resolveDisplayMessage(final RpcResponse<?> response, final String fallback) {
        final Integer code = LoginErrorPolicy.businessErrorCode(response);
        if (code != null) {
            final String message = localizedMessageFor(code);
            if (!TextUtils.isEmpty(message)) {
                return message;
            }
        }
        return fallback;
    }

    public String safeDisplayMessage(final String value) {
        // A null or empty server message becomes the network-error resource string.
        return TextUtils.isEmpty(value) ? ResourceUtil.getStringById("aliuser_network_error") : value;
    }

    /**
     * Returns null if the view or activity is missing or the lookup throws. resolveDisplayMessage
     * reads null as "use the fallback".
     */
    private String getStringSafely(int resId) {
        if (mViewer == null || mViewer.getBaseActivity() == null) {
            return null;
        }
        try {
            return mViewer.getBaseActivity().getString(resId);
        } catch (Throwable ignored) {
            return null;
        }
    }


    public void fetchUrlAndToWebView(Context context, String transLoginUrl) {
        // Forwards with isRememberAccount set to false.
        fetchUrlAndToWebView(context, transLoginUrl, false);
    }

    /**
     * Always sends the retrieve-password control event with a newly generated trace id. The
     * navigation happens only while the view is active, and the target page is built with the
     * runtime's current language as its query value.
     */
    public void fetchUrlAndToWebView(Context context, String transLoginUrl, boolean isRememberAccount) {
        String traceId = ApiReferer.generateTraceId("retrivePwd", "Page_Login1");
        Map<String, String> properties = new HashMap<>();
        properties.put("sdkTraceId", traceId);
        UserTrackAdapter.sendControlUT("Page_Login1", "loginAction", "", "retrivePwd", properties);
        if (mViewer != null && mViewer.isActive()) {
            RouteConfig.getInstance().getRouter().jumpPage(
                    context, "https://www.portal.example/account/retrievePassword?language=" + SourcingBase.getInstance().getRuntimeContext().getCurrentLanguage());
        }
    }

    private void jumpToFoundPasswordWithAb(Activity activity, String accountName, boolean emailLogin, String url) {
        // Always takes the native reset-password route.
        jumpToResetPasswordNative(activity, accountName, emailLogin);
    }


    private void jumpToResetPasswordNative(Activity activity, String accountName, boolean emailLogin) {
        if (activity == null) {
            return;
        }
        Uri.Builder builder = new Uri.Builder()
                .scheme("enalibaba")
                .authority("findPassword")
                .appendQueryParameter("accountName", accountName)
                .appendQueryParameter("authType",
                        emailLogin ? "1" : "0");
        String uri = builder.toString();
        RouteRequest routeRequest = new RouteRequest(activity, uri, null, 65537, null);
        RouteConfig.getInstance().getRouter().jumpPageForResult(routeRequest);
    }

    /**
     * Shows loading, then sends mLoginParam through unifyLogin. Each callback returns early if the
     * view is gone by the time the response arrives. In that case loading is never dismissed and
     * mLoginParam is not updated.
     */
    public void login() {
        if (mViewer == null || !mViewer.isActive()) {
            return;
        }

        mViewer.showLoading();

        unifyLogin(mLoginParam, new RpcRequestCallback() {
            @Override
            public void onSuccess(RpcResponse rpcResponse) {
                if (mViewer == null || !mViewer.isActive()) {
                    return;
                }
                // The order matters. The assembler reshapes the response first, then
                // updateLoginParam stores the server's scene, token and extMap. Only then is the
                // result acted on, so any follow-up login() sends the continuation.
                LoginResponseAssembler.convertLoginReturnData(mLoginParam, rpcResponse);
                updateLoginParam(mLoginParam, rpcResponse);
                boolean stopLoading = loginResultAction(mLoginParam, rpcResponse);
                if (stopLoading) {
                    mViewer.dismissLoading();
                }
            }

            @Override
            public void onSystemError(RpcResponse rpcResponse) {
                // Loading is dismissed first. The error goes to SDKExceptionHelper, using code 6
                // and an empty message when no response exists. loginResultAction then gets a
                // fresh LoginParam, so its tracking has empty account fields and mLoginParam is
                // left unchanged.
                if (mViewer == null || !mViewer.isActive()) {
                    return;
                }
                mViewer.dismissLoading();
                if (rpcResponse != null) {
                    SDKExceptionHelper.getInstance().rpcExceptionHandler(new RpcException(Integer.valueOf(rpcResponse.code), rpcResponse.message));
                } else {
                    SDKExceptionHelper.getInstance().rpcExceptionHandler(new RpcException(Integer.valueOf(6), ""));
                }
                loginResultAction(new LoginParam(), rpcResponse);
            }

            @Override
            public void onError(RpcResponse rpcResponse) {
                if (mViewer == null || !mViewer.isActive()) {
                    return;
                }
                // The response is normalized before the disabled-account check and the toast
                // choice. A disabled account gets no toast here. A responseCode of 100 gives the
                // account-or-password toast, and anything else gives login_fail. loginResultAction
                // may then add its own toast or alert.
                LoginErrorPolicy.normalize(rpcResponse);
                mViewer.dismissLoading();
                if (!LoginErrorPolicy.isDisabledAccount(rpcResponse)) {
                    if (rpcResponse != null && rpcResponse.responseCode == 100) {
                        ToastHelper.showToast(mViewer.getBaseActivity(), R.string.account_or_pwd_error, Toast.LENGTH_SHORT);
                    } else {
                        ToastHelper.showToast(mViewer.getBaseActivity(), R.string.login_fail, Toast.LENGTH_SHORT);
                    }
                }
                updateLoginParam(mLoginParam, rpcResponse);
                loginResultAction(mLoginParam, rpcResponse);
            }
        });
    }

    /**
     * First fills device token data from the stored account history. It then starts a diagnostic
     * attempt, classified from the given param, and saves it in mDiagnosticAttempt. The caller's
     * callback is wrapped so each outcome is recorded under "login_rpc" before it is forwarded.
     */
    public void unifyLogin(LoginParam loginParam, final RpcRequestCallback callback) {
        // Reads and updates mLoginParam, not the loginParam argument; login() passes the same
        // object.
        matchHistoryAccount();
        final LoginDiagnosticReporter.Attempt attempt = LoginDiagnosticReporter.start(
                diagnosticFlow(loginParam),
                diagnosticLoginMethod(loginParam),
                diagnosticIdentifierType(loginParam),
                "attempt_start", "login_page");
        mDiagnosticAttempt = attempt;
        // Reports the outcome of the login RPC before handing it to the caller's callback
        RpcRequestCallback diagnosticCallback = new RpcRequestCallback() {
            @Override
            public void onSuccess(RpcResponse rpcResponse) {
                // A response delivered through onSuccess without actionType "SUCCESS" is recorded
                // as a business failure, or as "invalid_response" when it is null. The caller
                // still receives it through onSuccess.
                if (rpcResponse != null && "SUCCESS".equals(rpcResponse.actionType)) {
                    LoginDiagnosticReporter.success(attempt, "login_rpc", responseCode(rpcResponse));
                } else {
                    String message = rpcResponse == null ? "invalid_response" : "business";
                    LoginDiagnosticReporter.failure(attempt, "login_rpc", responseCode(rpcResponse),
                            "business", message);
                }
                callback.onSuccess(rpcResponse);
            }

            @Override
            public void onSystemError(RpcResponse rpcResponse) {
                LoginDiagnosticReporter.failure(attempt, "login_rpc", responseCode(rpcResponse),
                        "system", "system");
                callback.onSystemError(rpcResponse);
            }

            @Override
            public void onError(RpcResponse rpcResponse) {
                LoginDiagnosticReporter.failure(attempt, "login_rpc", responseCode(rpcResponse),
                        "business", rpcResponse == null ? "invalid_response" : "business");
                callback.onError(rpcResponse);
            }
        };
        // An exception thrown while starting the RPC is reported to diagnostics, and the callback
        // passed in then gets onSystemError with a null response.
        try {
            UserLoginServiceImpl.getInstance().unifyLogin(loginParam, diagnosticCallback);
        } catch (RpcException rpcException) {
            // An RpcException is recorded as "network" with its code, and any other Throwable as
            // "exception" with no code.
            LoginDiagnosticReporter.failure(attempt, "login_rpc", String.valueOf(rpcException.getCode()),
                    "network", "network");
            callback.onSystemError(null);
        } catch (Throwable throwable) {
            LoginDiagnosticReporter.failure(attempt, "login_rpc", null,
                    "exception", "exception");
            callback.onSystemError(null);
        }
    }

    /**
     * Static: it builds a session snapshot without touching presenter state. A missing response or
     * return value gives an empty session. The return data's JSON "data" field is parsed into
     * AliUserResponseData. Fields, including authProcessType, are copied only when parsing yields
     * an object, and the expiry is adjusted from expires and loginTime.
     */
    public static TemporarySession createTemporarySession(RpcResponse<LoginReturnData> rpcResponse) {
        TemporarySession temporarySession = new TemporarySession();
        if (rpcResponse == null || rpcResponse.returnValue == null) {
            return temporarySession;
        }
        LoginReturnData loginReturnData = rpcResponse.returnValue;
        AliUserResponseData responseData = JSON.parseObject(loginReturnData.data, AliUserResponseData.class);
        if (responseData != null) {
            temporarySession.autoLoginToken = responseData.autoLoginToken;
            temporarySession.havanaSsoToken = responseData.havanaSsoToken;
            temporarySession.headPicLink = responseData.headPicLink;
            temporarySession.nick = responseData.nick;
            temporarySession.sid = responseData.sid;
            temporarySession.ssoToken = responseData.ssoToken;
            temporarySession.userId = responseData.userId;
            temporarySession.email = responseData.email;
            temporarySession.sessionExpireTime = LoginDataHelper.adjustSessionExpireTime(responseData.expires, responseData.loginTime);
            temporarySession.snsRegSuc = responseData.snsRegSuc;
            temporarySession.authProcessType = loginReturnData.authProcessType;
        }
        return temporarySession;
    }
    /**
     * Does nothing for a null response. With no return data, every continuation field and
     * externParams are cleared, but isFoundPassword is kept. With return data, the server's scene
     * and token are stored and the social token, flags and query string are cleared.
     */
    private void updateLoginParam(LoginParam loginParam, RpcResponse rpcResponse) {
        if (rpcResponse != null) {
            LoginReturnData loginReturnData = (LoginReturnData) rpcResponse.returnValue;
            if (loginReturnData == null) {
                loginParam.scene = null;
                loginParam.token = null;
                loginParam.snsToken = null;
                loginParam.isFromRegister = false;
                loginParam.h5QueryString = null;
                loginParam.externParams = null;
            } else {
                loginParam.scene = loginReturnData.scene;
                loginParam.token = loginReturnData.token;
                loginParam.snsToken = null;
                loginParam.isFromRegister = false;
                loginParam.isFoundPassword = false;
                loginParam.h5QueryString = null;

                // When the server sends extMap, it replaces externParams: as a copy if a map
                // existed, or directly if not. Either way, earlier entries such as apiReferer are
                // not kept. A null extMap leaves externParams as it was.
                if (loginReturnData.extMap != null) {
                    if (loginParam.externParams != null) {
                        HashMap<String, String> tempMap = new HashMap<String, String>();
                        for (Map.Entry<String, String> entry : loginReturnData.extMap.entrySet()) {
                            tempMap.put(entry.getKey(), entry.getValue());
                        }
                        loginParam.externParams = tempMap;
                    } else {
                        loginParam.externParams = loginReturnData.extMap;
                    }
                }
            }
        }
    }

    /**
     * Looks up a stored account by the current loginAccount. On a match it fills the device token
     * key and user id. With no match, values from earlier calls stay in place.
     */
    private void matchHistoryAccount() {
        if (mLoginParam != null) {
            HistoryAccount historyAccount = SecurityGuardManagerWraper.matchHistoryAccount(mLoginParam.loginAccount);
            if (historyAccount != null) {
                mLoginParam.deviceTokenKey = historyAccount.tokenKey;
                mLoginParam.havanaId = historyAccount.userId;
            }
        }
    }
}

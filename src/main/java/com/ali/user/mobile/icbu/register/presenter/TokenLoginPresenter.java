/*
 * Runs a token-based login for a view and turns the RPC result into UI actions. login shows
 * loading and calls unifyLogin, which opens a diagnostic attempt, calls the token login service,
 * records success or failure for that attempt and then forwards the response. The callbacks in
 * login pass the response to loginResultAction, which reports metrics and picks a branch by
 * actionType. On success, onLoginSuccess processes the returned data and sends a local success
 * broadcast, or shows a region alert when processing fails and the region policy blocks the data.
 * onDestory clears the view, and each callback in login checks the view first, so results that
 * arrive afterwards are dropped.
 */
package com.ali.user.mobile.icbu.register.presenter;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.base.helper.BroadCastHelper;
import com.ali.user.mobile.base.helper.LoginDataHelper;
import com.ali.user.mobile.base.helper.SDKExceptionHelper;
import com.ali.user.mobile.callback.RpcRequestCallback;
import com.ali.user.mobile.exception.RpcException;
import com.ali.user.mobile.icbu.base.BasePresenter;
import com.ali.user.mobile.icbu.base.BaseView;
import com.ali.user.mobile.icbu.login.diagnostic.LoginDiagnosticReporter;
import com.ali.user.mobile.icbu.login.policy.LoginRegionPolicy;
import com.ali.user.mobile.icbu.login.ui.LoginRegionMismatchAlert;
import com.ali.user.mobile.icbu.navigation.NavigatorManager;
import com.ali.user.mobile.icbu.register.ui.form.TokenLoginView;
import com.ali.user.mobile.log.LongLifeCycleUserTrack;
import com.ali.user.mobile.log.TLogAdapter;
import com.ali.user.mobile.login.service.impl.UserLoginServiceImpl;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.ali.user.mobile.utils.ResourceUtil;
import com.alibaba.mtl.appmonitor.AppMonitor;
import com.taobao.login4android.constants.LoginStatus;
import com.taobao.statistic.TBS;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class TokenLoginPresenter implements BasePresenter {
    /**
     * Log tag for the TLogAdapter debug lines: "login." followed by the simple class name.
     */
    private static final String TAG = "login." + TokenLoginPresenter.class.getSimpleName();

    private TokenLoginView mViewer;
    /**
     * Parameter of the latest login call; the callbacks pass this field, not a captured copy, to
     * loginResultAction.
     */
    private LoginParam mLoginParam;
    /**
     * Attempt from the latest unifyLogin call, overwritten by each new login; onLoginSuccess reads
     * it to attach the attempt id to the reported login data.
     */
    private LoginDiagnosticReporter.Attempt mDiagnosticAttempt;

    public TokenLoginPresenter(TokenLoginView view) {
        this.mViewer = view;
    }

    // Returns whether the caller should dismiss the loading indicator.
    private boolean loginResultAction(LoginParam param, RpcResponse<LoginReturnData> rpcResult) {

        // Closes the Event_LoginCost timing event whatever the outcome, adding appName only when
        // the app key is non-empty; any exception from the data provider or TBS is swallowed so
        // metrics cannot stop result handling.
        try {
            Properties props = new Properties();
            String Key = DataProviderFactory.getDataProvider().getAppkey();
            if (!TextUtils.isEmpty(Key)) {
                props.setProperty("appName", DataProviderFactory.getDataProvider().getAppkey());
            }
            TBS.Ext.commitEventEnd("Event_LoginCost", props);
        } catch (Exception ex) {
        }

        // Returning true here lets the caller dismiss loading even though no UI action is taken.
        if (this.mViewer == null || !this.mViewer.isActive()) {
            return true;
        }

        if (rpcResult != null) {
            String actionType = rpcResult.actionType;
            TLogAdapter.d(TAG, "actionType=" + actionType + ", msg=" + rpcResult.message);
            if (actionType != null) {
                final LoginReturnData returnValue = rpcResult.returnValue;
                // On SUCCESS the method returns false, so the onSuccess callback in login leaves
                // the loading indicator up, and onLoginFail is not reached on this path.
                if ("SUCCESS".equals(actionType)) {
                    AppMonitor.Alarm.commitSuccess("Page_Login", "login");
                    boolean needDismiss = true;
                    // The view was already checked non-null above, so onLoginSuccess runs and the
                    // method returns false.
                    if (this.mViewer != null) {
                        onLoginSuccess(rpcResult);
                        needDismiss = false;
                    }

                    // Sends the result-scene tracking event only when a scene is set; for example,
                    // scene "reg" gives "reg_SUCEESS".
                    if (!TextUtils.isEmpty(LongLifeCycleUserTrack.getResultScene())) {
                        LongLifeCycleUserTrack.sendUT(LongLifeCycleUserTrack.getResultScene() + "_SUCEESS");
                    }

                    return needDismiss;
                } else {
                    // Every non-SUCCESS actionType is reported as a failure, with the code as a
                    // string and an empty message in place of null, before the branches below
                    // choose the UI reaction.
                    String failReasonCode = String.valueOf(rpcResult.code);
                    String errorMessage = rpcResult.message != null
                        ? rpcResult.message
                        : "";
                    AppMonitor.Alarm.commitFail("Page_Login", "login", failReasonCode, errorMessage);
                }

                // H5 opens a web page for the returned h5Url with tokenType set to "Login"; with
                // no URL it toasts the server message instead.
                if ("H5".equals(actionType)) {
                    String url = returnValue.h5Url;
                    if (!TextUtils.isEmpty(url)) {
                        param.tokenType = "Login";
                        NavigatorManager.getInstance().navToWebViewPage(
                            this.mViewer.getBaseActivity(), url, param, returnValue);
                    } else {
                        this.mViewer.toast(rpcResult.message, Toast.LENGTH_SHORT);
                    }
                } else {
                    if ("TOAST".equals(actionType)) {
                        if (this.mViewer != null) {
                            String errorMsg = rpcResult.message;
                            if (TextUtils.isEmpty(errorMsg)) {
                                // TOAST with an empty message shows the generic network error
                                // string rather than a blank toast.
                                errorMsg = ResourceUtil.getStringById("aliuser_network_error");
                            }
                            this.mViewer.toast(errorMsg, Toast.LENGTH_SHORT);
                        }
                    } else {
                        // Any other actionType toasts the server message unchanged, without the
                        // fallback used for TOAST.
                        if (this.mViewer != null) {
                            this.mViewer.toast(rpcResult.message, Toast.LENGTH_SHORT);
                        }
                    }
                }
            } else if ((rpcResult.message != null) && (!"".equals(rpcResult.message.trim()))) {
                if (this.mViewer != null) {
                    this.mViewer.toast(rpcResult.message, Toast.LENGTH_SHORT);
                }
            }
        }
        // Reached on every non-SUCCESS path, including a null rpcResult.
        onLoginFail(rpcResult);
        return true;
    }

    private void unifyLogin(LoginParam userLoginParam,
        final RpcRequestCallback callback) {

        // The flow type is "registration_token" when tokenType contains "reg" in any case, for
        // example "Register" or "REG_TOKEN", and "token" otherwise, including for a null param.
        final LoginDiagnosticReporter.Attempt attempt = LoginDiagnosticReporter.start(
            "token_login",
            userLoginParam != null
                && !TextUtils.isEmpty(userLoginParam.tokenType)
                && userLoginParam.tokenType.toLowerCase().contains("reg")
                ? "registration_token" : "token",
            "none",
            "attempt_start",
            "registration"
        );
        // Stored so onLoginSuccess can read the attempt id; the RPC callbacks report against the
        // final local copy, so a newer login cannot redirect their reports.
        mDiagnosticAttempt = attempt;

        UserLoginServiceImpl.getInstance().loginByToken(
            userLoginParam, new RpcRequestCallback() {
                @Override
                public void onError(RpcResponse rpcResponse) {
                    // Each wrapper records the outcome before forwarding it, and the code is null
                    // when the response is null.
                    LoginDiagnosticReporter.failure(
                        attempt,
                        "login_rpc",
                        rpcResponse == null ? null : String.valueOf(rpcResponse.code),
                        "business",
                        "business"
                    );
                    callback.onError(rpcResponse);
                }

                @Override
                public void onSuccess(RpcResponse rpcResponse) {
                    // onSuccess counts as a diagnostic success only when actionType is SUCCESS;
                    // any other server action is recorded as a business failure, yet the response
                    // is still forwarded through onSuccess.
                    if (rpcResponse != null && "SUCCESS".equals(rpcResponse.actionType)) {
                        LoginDiagnosticReporter.success(
                            attempt,
                            "login_rpc",
                            String.valueOf(rpcResponse.code)
                        );
                    } else {
                        LoginDiagnosticReporter.failure(
                            attempt,
                            "login_rpc",
                            rpcResponse == null ? null : String.valueOf(rpcResponse.code),
                            "business",
                            "business"
                        );
                    }
                    callback.onSuccess(rpcResponse);
                }

                @Override
                public void onSystemError(RpcResponse rpcResponse) {
                    // System errors are recorded under the "system" category, so they stay
                    // separate from business failures.
                    LoginDiagnosticReporter.failure(
                        attempt,
                        "login_rpc",
                        rpcResponse == null ? null : String.valueOf(rpcResponse.code),
                        "system",
                        "system"
                    );
                    callback.onSystemError(rpcResponse);
                }
            }
        );
    }

    @Override
    public void onStart() {

    }

    public void login(LoginParam param) {
        // Ignores the call when the view is gone or inactive, so loading is never shown without a
        // view to dismiss it.
        if (this.mViewer == null || !this.mViewer.isActive()) {
            return;
        }
        this.mLoginParam = param;
        this.mViewer.showLoading();
        unifyLogin(this.mLoginParam, new RpcRequestCallback() {
            @Override
            public void onError(RpcResponse rpcResult) {
                // onError always dismisses loading before handling the response, so the return
                // value of loginResultAction is not needed here.
                if (TokenLoginPresenter.this.mViewer == null || !TokenLoginPresenter.this.mViewer.isActive()) {
                    return;
                }
                TokenLoginPresenter.this.mViewer.dismissLoading();
                loginResultAction(mLoginParam, rpcResult);
            }

            @Override
            public void onSuccess(RpcResponse rpcResult) {
                if (TokenLoginPresenter.this.mViewer == null || !TokenLoginPresenter.this.mViewer.isActive()) {
                    return;
                }
                // Loading is dismissed only when loginResultAction asks for it, which it does on
                // every non-SUCCESS outcome.
                if (loginResultAction(mLoginParam, rpcResult)) {
                    TokenLoginPresenter.this.mViewer.dismissLoading();
                }
            }

            @Override
            public void onSystemError(RpcResponse rpcResult) {
                if (TokenLoginPresenter.this.mViewer == null || !TokenLoginPresenter.this.mViewer.isActive()) {
                    return;
                }
                TokenLoginPresenter.this.mViewer.dismissLoading();
                // A null response still reaches the SDK exception handler, built from code 6 and
                // an empty message.
                if (rpcResult != null) {
                    SDKExceptionHelper.getInstance().rpcExceptionHandler(
                        new RpcException(rpcResult.code, rpcResult.message));
                } else {
                    SDKExceptionHelper.getInstance().rpcExceptionHandler(new RpcException(6, ""));
                }

            }
        });

    }

    @Override
    public void onDestory() {
        // Dropping the view makes pending callbacks in login return early, since each checks for
        // null before touching it.
        this.mViewer = null;

    }


    public void onLoginFail(RpcResponse<LoginReturnData> result) {
        // Only the stored refresh time changes, to 0; the result argument is not read.
        LoginStatus.setLastRefreshCookieTime(0L);
    }

    public void onLoginSuccess(RpcResponse<LoginReturnData> result) {
        if (result != null) {
            final LoginReturnData returnValue = result.returnValue;
            Map<String, String> extraReportData = new HashMap<String, String>();
            // Links this processing to the diagnostic attempt opened in unifyLogin; the id is left
            // out when no attempt was started.
            if (mDiagnosticAttempt != null) {
                extraReportData.put("accio_attempt_id", mDiagnosticAttempt.getAttemptId());
            }
            // When processing succeeds, a local broadcast with action
            // "com.ali.user.sdk.login.SUCCESS" announces the login, and its send result is only
            // logged.
            if (LoginDataHelper.processLoginReturnData(false, returnValue, extraReportData)) {
                Intent intent = new Intent("com.ali.user.sdk.login.SUCCESS");
                boolean result2 = BroadCastHelper.sendLocalBroadCast(intent);
                TLogAdapter.d(TAG, "send login success broadcast finish:" + "sendResult = " + result2);
            } else {
                // When processing fails, the login flag is reset, and the region mismatch alert
                // appears only if the policy blocks this return data and the view is still active.
                LoginStatus.resetLoginFlag();
                if (LoginRegionPolicy.isBlocked(returnValue)
                    && this.mViewer != null
                    && this.mViewer.isActive()) {
                    LoginRegionMismatchAlert.show(this.mViewer.getBaseActivity());
                }
            }
        }
    }

}

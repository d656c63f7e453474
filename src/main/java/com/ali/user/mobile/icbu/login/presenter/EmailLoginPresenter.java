/*
 * Drives the email verification-code login screen for the Accio site. buildLoginParam fills
 * mLoginParam, getVerifyCode sends the email code and routes the RPC outcome to the view, and
 * verifyAccountStatus resolves a recovery page for an email. Each callback checks that the view is
 * still active before touching it, while failure tracking in sendFailUT runs even when the view is
 * gone. A successful send stores the returned email sid and masked email on mLoginParam.
 * LoginContext.sEmailSendStartTime is read and then cleared to time each send. onReceiveToast
 * diverts disabled accounts to a recovery UI on the email view.
 */
package com.ali.user.mobile.icbu.login.presenter;

import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.AccountVerifyResult;
import android.content.DialogInterface;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.bus.route.RouteConfig;
import android.text.TextUtils;
import android.widget.Toast;

import com.galnetra.android.app.R;
import com.ali.user.mobile.app.LoginContext;
import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.base.helper.SDKExceptionHelper;
import com.ali.user.mobile.callback.RpcRequestCallback;
import com.ali.user.mobile.exception.RpcException;
import com.ali.user.mobile.icbu.base.BaseView;
import com.ali.user.mobile.icbu.login.policy.LoginErrorPolicy;
import com.ali.user.mobile.icbu.login.ui.EmailLoginView;
import com.ali.user.mobile.icbu.navigation.NavigatorManager;
import com.ali.user.mobile.log.ApiReferer;
import com.ali.user.mobile.log.AppMonitorAdapter;
import com.ali.user.mobile.log.UserTrackAdapter;
import com.ali.user.mobile.login.service.impl.UserLoginServiceImpl;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import unnamed.ToastHelper;

public class EmailLoginPresenter extends BaseLoginPresenter {
    public EmailLoginPresenter(BaseLoginView mView, LoginParam mLoginParam) {
        super(mView, mLoginParam);
    }

    public void buildLoginParam(String pwd) {
        // Creates the param when the presenter has none, so the field is non-null after this call.
        if (mLoginParam == null) {
            mLoginParam = new LoginParam();
        }
        // Accio login site
        mLoginParam.loginSite = 29;
        // The pwd argument is stored as the email code.
        mLoginParam.emailCode = pwd;
        if (mLoginParam.externParams == null) {
            mLoginParam.externParams = new HashMap<String, String>();
        }
        mLoginParam.externParams.put("apiReferer", ApiReferer.generateApiReferer());
        mLoginParam.tid = DataProviderFactory.getDataProvider().getTID();
        mLoginParam.loginType = "icbu";

        // Email code login
        mLoginParam.isEmailLogin = true;
    }

    public void getVerifyCode() {
        // Loading is shown unconditionally; each callback path that reaches an active view
        // dismisses it.
        mViewer.showLoading();
        UserLoginServiceImpl.getInstance().sendEmailCode(mLoginParam, new RpcRequestCallback() {
            @Override
            public void onSuccess(final RpcResponse rpcResponse) {
                // When the view is gone, all UI and tracking are skipped, so no success event is
                // sent either.
                if (mViewer != null && mViewer.isActive()) {
                    mViewer.dismissLoading();
                    com.ali.user.mobile.rpc.login.model.LoginReturnData loginReturnData = (com.ali.user.mobile.rpc.login.model.LoginReturnData) rpcResponse.returnValue;
                    // emailSid and maskEmail are updated only when the response carries an extMap;
                    // otherwise earlier values stay.
                    if(loginReturnData!=null && loginReturnData.extMap != null){
                        String emailSid = loginReturnData.extMap.get("emailSid");
                        mLoginParam.emailSid = emailSid;
                        mLoginParam.maskEmail = loginReturnData.extMap.get("maskEmail");
                    }

                    Properties properties = new Properties();
                    if (mLoginParam != null) {
                        properties.setProperty("sdkTraceId", mLoginParam.traceId + "");
                    }
                    properties.setProperty("continueLogin", "F");
                    properties.setProperty("reLogin", "F");
                    properties.setProperty("monitor", "T");
                    // Duration is measured from the shared send start time, which is then cleared
                    // to 0.
                    properties.setProperty("duration", (System.currentTimeMillis() - LoginContext.sEmailSendStartTime) + "");
                    LoginContext.sEmailSendStartTime = 0;
                    UserTrackAdapter.sendUT(mLoginParam.loginSourcePage, "email_send_success", properties);

                    final EmailLoginView emailLoginView = (EmailLoginView) mViewer;
                    // Passes 60,000 ms (60 s) and true to the view.
                    emailLoginView.onSendSMSSuccess(60 * 1000L, true);
                }
            }

            @Override
            public void onError(RpcResponse rpcResponse) {
                // Tracked before the view check, so failures are counted even when the screen is
                // gone.
                sendFailUT(mLoginParam, rpcResponse);
                if (mViewer != null && mViewer.isActive()) {
                    mViewer.dismissLoading();
                    if (rpcResponse != null) {
                        LoginReturnData loginReturnData = (LoginReturnData) rpcResponse.returnValue;
                        if (loginReturnData != null) {
                            // H5 with a URL opens the web page with tokenType "Login", and H5
                            // without one falls back to a toast. Any other actionType besides
                            // TOAST shows nothing here, but onSMSSendFail below still runs.
                            if (TextUtils.equals(rpcResponse.actionType, "H5")) {
                                if (!TextUtils.isEmpty(loginReturnData.h5Url)) {
                                    String h5Url = loginReturnData.h5Url;
                                    mLoginParam.tokenType = "Login";
                                    NavigatorManager.getInstance().navToWebViewPage(mViewer.getBaseActivity(), h5Url, mLoginParam, loginReturnData);
                                } else {
                                    mViewer.toast(resolveDisplayMessage(rpcResponse, safeDisplayMessage(rpcResponse.message)), Toast.LENGTH_SHORT);
                                }

                            } else if (TextUtils.equals(rpcResponse.actionType, "TOAST")) {
                                // TOAST shows a one-button alert whose OK only dismisses it; the
                                // view is checked again at click time since it may be inactive by
                                // then.
                                if (mViewer != null) {
                                    final String message = resolveDisplayMessage(rpcResponse, safeDisplayMessage(rpcResponse.message));
                                    String okStr = mViewer.getBaseActivity().getResources().getString(R.string.aliuser_common_ok);
                                    mViewer.alert("", message, okStr,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (mViewer != null && mViewer.isActive()) {
                                                        mViewer.dismissAlertDialog();
                                                    }
                                                }
                                            }, null, null);
                                }
                            }
                        } else {
                            // Without a returnValue, the message is toasted whatever the
                            // actionType.
                            mViewer.toast(resolveDisplayMessage(rpcResponse, safeDisplayMessage(rpcResponse.message)), Toast.LENGTH_SHORT);
                        }
                        ((EmailLoginView) mViewer).onSMSSendFail(rpcResponse);
                    }
                }
            }

            @Override
            public void onSystemError(RpcResponse rpcResponse) {
                sendFailUT(mLoginParam, rpcResponse);
                if (mViewer != null && mViewer.isActive()) {
                    mViewer.dismissLoading();
                    // The response's code and message go to the shared exception handler; a null
                    // response is passed as code 6 with an empty message.
                    if (rpcResponse != null) {
                        SDKExceptionHelper.getInstance().rpcExceptionHandler(new RpcException(rpcResponse.code, rpcResponse.message));
                    } else {
                        SDKExceptionHelper.getInstance().rpcExceptionHandler(new RpcException(6, ""));
                    }
                    ((EmailLoginView) mViewer).onSMSSendFail(rpcResponse);
                }
            }
        });
    }

    @Override
    public void onReceiveToast(LoginParam loginParam, RpcResponse<LoginReturnData> rpcResponse) {
        // Disabled accounts (14023 or 40323 in code or responseCode) get the recovery UI instead
        // of the base toast handling, but only on an EmailLoginView.
        if (LoginErrorPolicy.isDisabledAccount(rpcResponse) && mViewer instanceof EmailLoginView) {
            ((EmailLoginView) mViewer).showDisabledAccountRecovery(rpcResponse);
            return;
        }
        super.onReceiveToast(loginParam, rpcResponse);
    }

    private void sendFailUT(LoginParam mLoginParam, RpcResponse rpcResponse) {
        // NetworkFailure marks a null response; otherwise the numeric code is tracked as a string,
        // e.g. 14023 becomes "14023".
        String errorCode = "NetworkFailure";
        if (rpcResponse != null) {
            errorCode = rpcResponse.code + "";
        }

        // Uses the passed param, not the field, and falls back to Page_Email_Login when it or its
        // loginSourcePage is missing.
        String pageName = "Page_Email_Login";
        if (mLoginParam != null) {
            if (!TextUtils.isEmpty(mLoginParam.loginSourcePage)) {
                pageName = mLoginParam.loginSourcePage;
            }
        }
        Properties properties = new Properties();
        if (mLoginParam != null) {
            properties.setProperty("sdkTraceId", mLoginParam.traceId + "");
        }
        properties.setProperty("continueLogin", "F");
        properties.setProperty("reLogin", "F");
        // Clears the shared start time the same way the success path does.
        properties.setProperty("duration", (System.currentTimeMillis() - LoginContext.sEmailSendStartTime) + "");
        LoginContext.sEmailSendStartTime = 0;
        UserTrackAdapter.sendUT(pageName, "email_send_failure", errorCode, properties);
        // Also commits an AppMonitor failure tagged smssend with the page name.
        AppMonitorAdapter.commitFail("Page_Member_Login", "loginMonitorPoint", errorCode,
                "action=result;biz=smssend;page=" + pageName);
    }

    public void verifyAccountStatus(String email) {
        // Does nothing, not even showing loading, when the view is inactive.
        if (mViewer != null && mViewer.isActive()) {
            mViewer.showLoading();
            // The verify call runs as a TaskFactory job with empty second and third arguments; its
            // result arrives through onSuccess or onError.
            TaskFactory.forJob(() -> BizMember.getInstance().verifyAccountStatus(email, "", ""))
                    .onSuccess(response -> {
                        if (mViewer != null && mViewer.isActive()) {
                            mViewer.dismissLoading();
                            AccountVerifyResult accountVerifyResult = response;
                            String url = accountVerifyResult == null ? null : accountVerifyResult.getUrl();
                            // A null result or an empty URL is treated like a server error.
                            if (TextUtils.isEmpty(url)) {
                                ToastHelper.showToast(SourcingBase.getInstance().getApplicationContext(), R.string.severerror);
                                return;
                            }
                            // Navigation goes through the router with the application context
                            // rather than the activity.
                            RouteConfig.getInstance().getRouter().jumpPage(SourcingBase.getInstance().getApplicationContext(), url);
                        }
                    })
                    .onError(error -> {
                        // Any error only dismisses loading and shows the generic server-error
                        // toast.
                        if (mViewer != null && mViewer.isActive()) {
                            mViewer.dismissLoading();
                            ToastHelper.showToast(SourcingBase.getInstance().getApplicationContext(), R.string.severerror);
                        }
                    })
                    .execute();
        }
    }

}

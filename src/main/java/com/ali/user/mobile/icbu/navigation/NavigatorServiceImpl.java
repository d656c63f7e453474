/*
 * Implements the NavigatorService contract for this module. Login and registration requests are
 * forwarded to NavigatorManager, and account-center requests become a native route opened through
 * the router. Web view requests become a HybridRequest for the common hybrid web view. Both web
 * view methods gather UrlParam fields as extras on an Intent that only collects them, copy those
 * extras onto the request's extension intent, and add an account-center marker to the URL. The
 * login entry point first runs a history-account check as a task, then rebuilds the login
 * parameter from the supplied Bundle before navigating.
 */
package com.ali.user.mobile.icbu.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.ali.user.mobile.base.helper.BroadCastHelper;
import com.ali.user.mobile.coordinator.CoordinatorWrapper;
import com.ali.user.mobile.icbu.webview.WebViewActivity;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.model.RegistParam;
import com.ali.user.mobile.model.UrlParam;
import com.ali.user.mobile.security.SecurityGuardManagerWraper;
import com.ali.user.mobile.service.NavigatorService;
import com.alibaba.android.intl.hybrid.interfaces.HybridInterface;
import com.alibaba.android.intl.hybrid.models.HybridRequest;
import com.alibaba.fastjson.JSON;
import com.taobao.login4android.broadcast.LoginAction;

import unnamed.RouteRequest;

public class NavigatorServiceImpl implements NavigatorService {
    private static final String TAG = "Login.NavigatorServiceImpl";

    /**
     * Adds the _wx_account_center=1 query parameter unless that text already appears anywhere in
     * the URL, choosing & or ? by whether a query is present. For example, "/page" becomes
     * "/page?_wx_account_center=1" and "/page?a=1" becomes "/page?a=1&_wx_account_center=1". Null
     * or empty input is returned unchanged.
     */
    private String checkAndAddAccountCenterFlag(String url) {
        if (TextUtils.isEmpty(url)){
            return url;
        }
        if (url.contains("_wx_account_center")){
            return url;
        }
        String accountCenterFlag = "";
        if (url.contains("?")) {
            accountCenterFlag = "&_wx_account_center=1";
        } else {
            accountCenterFlag = "?_wx_account_center=1";
        }
        String ret = url + accountCenterFlag;
        return ret;
    }

    /**
     * 安全中心页面native跳转地址
     */
    private String generateACNativeUrl(String scene) {
        //进安全中心验证页面
        if ("changePassword".equals(scene)) {
            //拼装ALIUSER_VALITY安全中心鉴权页面,根据actionType进入修改密码
            Uri.Builder uriBuilder = new Uri.Builder().scheme("enalibaba").authority("verityManager").appendQueryParameter("actionType", "h5_password_modify");

            // Uri.Builder joins the scheme, the authority and the single actionType query
            // parameter into one route string.
            return uriBuilder.toString();
        }
        // Every other scene, null included, yields an empty string, which navToAccountCenterPage
        // reads as nothing to open.
        return "";
    }


    @Override
    public void navToAccountCenterPage(Context context, String scene) {
        String nativeUrl = generateACNativeUrl(scene);
        if (TextUtils.isEmpty(nativeUrl)) return;
        // The route is opened for a result with request code 65537 through the router held by
        // RouteConfig.
        RouteRequest request = new RouteRequest(context, nativeUrl, null, 65537, null);
        RouteConfig.getInstance().getRouter().jumpPageForResult(request);
    }


    @Override
    public void navToLoginPage(Context context, String loginParam, boolean isFrom, boolean isShowAutoLogin) {
        // Delegates to the manager's string overload, which starts the login page with no extras
        // bundle.
        NavigatorManager.getInstance().navToLoginPage(context, loginParam, isFrom);
    }

    @Override
    public void openAccountBindPage(Context activity, String param) {

    }

    @Override
    public void openBindPage(Context context, Boolean bundle, String loginParam, String param) {

    }

    @Override
    public void openLoginPage(final Context context, final String loginParam, final Bundle data) {
        try {
            // The history-account check is the doInBackground step of the task passed to
            // CoordinatorWrapper; any exception or error there is returned as false rather than
            // thrown.
            new CoordinatorWrapper<Object, Void, Boolean>().execute(new AsyncTask<Object, Void, Boolean>() {
                @Override
                public Boolean doInBackground(Object... params) {
                    try {
                        return SecurityGuardManagerWraper.hasHistoryAccounts();
                    } catch (Exception e) {
                        return false;
                    } catch (Throwable throwable) {
                        return false;
                    }
                }

                @Override
                public void onPostExecute(Boolean hasHistory) {

                    // With a null bundle the UI type is empty and no serialized parameter is read.
                    String loginUIType = data != null ? data.getString("loginUIType") : "";
                    String loginParamStr = null;
                    if(data!=null){
                        loginParamStr = data.getString("key_loginParam");
                    }
                    LoginParam loginParamNew = null;
                    // A JSON string under key_loginParam is parsed back into a LoginParam; when it
                    // is absent or parsing yields null, a fresh LoginParam is used.
                    if (!TextUtils.isEmpty(loginParamStr)) {
                        loginParamNew = JSON.parseObject(loginParamStr, LoginParam.class);
                    }
                    if (loginParamNew == null) {
                        loginParamNew = new LoginParam();
                    }
                    // The pop UI type tags the source, so a source of "home" becomes "home_pop_".
                    if ("pop".equals(loginUIType)) {
                        loginParamNew.source = loginParamNew.source + "_pop_";
                    }
                    // The updated parameter is serialized again and passed together with the whole
                    // original bundle as extras.
                    NavigatorManager.getInstance().navToLoginPage(context, data, JSON.toJSONString(loginParamNew), false);

                }
            });
        } catch (Exception e) {
            // If submitting the task throws, a NOTIFY_LOGIN_FAILED broadcast is sent instead, and
            // an exception from that broadcast is ignored as well.
            try {
                BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_LOGIN_FAILED, false, 0, "", null);
            } catch (Exception ee) {
            }
        }

    }

    @Override
    public void openRegisterPage(Context context, RegistParam registParam) {
        // Opens the registration form with no SNS account and no extras bundle.
        NavigatorManager.getInstance().navToRegisterPage(context, null);
    }

    @Override
    public void openWebViewPage(Context context, UrlParam urlParam) {
        if (urlParam != null && context != null) {
            // This intent is never started; it only collects extras, which are copied onto the
            // hybrid request's extension intent.
            Intent intent = new Intent(context, WebViewActivity.class);
            // The changePassword and foundPassword scenes use the FindPwd token type in place of
            // urlParam.tokenType.
            if ("changePassword".equals(urlParam.scene) || "foundPassword".equals(urlParam.scene)) {
                intent.putExtra("tokenType", "FindPwd");
            } else {
                intent.putExtra("tokenType", urlParam.tokenType);
            }
            // Optional fields are added only when non-empty, so absent keys stay absent in the web
            // view's intent.
            if (!TextUtils.isEmpty(urlParam.scene)) {
                intent.putExtra("scene", urlParam.scene);
            }
            if (!TextUtils.isEmpty(urlParam.token)) {
                intent.putExtra("token",urlParam.token);
            }
            if (!TextUtils.isEmpty(urlParam.ivScene)) {
                intent.putExtra("IV_SCENE", urlParam.ivScene);
            }
            if (urlParam.showSkipButton) {
                intent.putExtra("IV_SHOW_SKIP", true);
            }
            if (!TextUtils.isEmpty(urlParam.userid)) {
                intent.putExtra("USERID", urlParam.userid);
            }
            LoginParam loginParam = urlParam.loginParam;
            if (loginParam != null) {
                intent.putExtra("loginParam", loginParam);
            }
            // The raw URL is stored under UrlKey, while the request gets the URL with the
            // account-center flag added.
            intent.putExtra("UrlKey", urlParam.url);
            HybridRequest hybridRequest = new HybridRequest(checkAndAddAccountCenterFlag(urlParam.url));
            // UrlKey has just been put, so the extras bundle exists here; the copy goes into a new
            // Intent with no target component.
            if (intent.getExtras() != null) {
                hybridRequest.mExtIntent = new Intent().putExtras(intent.getExtras());
            }
            HybridInterface.getInstance().navToCommonWebView(context, hybridRequest);
        }
    }

    @Override
    public void startWebViewForResult(Activity activity, UrlParam urlParam) {
        // Builds the same kind of extras as openWebViewPage, adding the callback and the login
        // context fields.
        if (urlParam != null && activity != null) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("UrlKey", urlParam.url);
            if (!TextUtils.isEmpty(urlParam.callback)) {
                intent.putExtra("urlCallback", urlParam.callback);
            }
            if ("changePassword".equals(urlParam.scene) || "foundPassword".equals(urlParam.scene)) {
                intent.putExtra("tokenType", "FindPwd");
            } else {
                intent.putExtra("tokenType", urlParam.tokenType);
            }
            if (!TextUtils.isEmpty(urlParam.ivScene)) {
                intent.putExtra("IV_SCENE", urlParam.ivScene);
            }
            if (!TextUtils.isEmpty(urlParam.scene)) {
                intent.putExtra("scene", urlParam.scene);
            }
            if (!TextUtils.isEmpty(urlParam.token)) {
                intent.putExtra("token", urlParam.token);
            }
            // This put runs even when scene is empty, so the scene key is always present, possibly
            // as null.
            intent.putExtra("scene", urlParam.scene);
            if (!TextUtils.isEmpty(urlParam.userid)) {
                intent.putExtra("USERID", urlParam.userid);
            }

            // These login fields are put unconditionally, so null values are stored as null extras
            // rather than left out.
            intent.putExtra("UrlFromAccount", urlParam.isFromAccount);
            intent.putExtra("UrlLoginType", urlParam.loginType);
            intent.putExtra("urlSNSTrustLoginToken", urlParam.snsToken);
            intent.putExtra("urlSNSType", urlParam.snsType);
            intent.putExtra("UrlLoginId", urlParam.loginId);
            LoginParam loginParam = urlParam.loginParam;
            if (loginParam != null) {
                intent.putExtra("loginParam", loginParam);
            }

            HybridRequest hybridRequest = new HybridRequest(checkAndAddAccountCenterFlag(urlParam.url));
            // Marks the request as an internal page of the login flow, unlike the one built in
            // openWebViewPage.
            hybridRequest.isLoginSdkInternalPage = true;

            if (intent.getExtras() != null) {
                hybridRequest.mExtIntent = new Intent().putExtras(intent.getExtras());
            }
            // The request code comes from the caller; NavigatorManager.navToWebViewPage sets it to
            // 257.
            hybridRequest.requestCode = urlParam.requestCode;
            HybridInterface.getInstance().navToCommonWebView(activity, hybridRequest);
        }
    }

}

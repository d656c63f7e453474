/*
 * Centralizes navigation among the login, registration, country list, e-mail login, SMS login and
 * web view screens through one lazily created shared instance. Most methods build the intent from
 * the target activity's static factory and add extras from a supplied Bundle. They start it from
 * the given context, adding FLAG_ACTIVITY_NEW_TASK when that context is not an Activity. Except in
 * navToWebViewPage, a null context or activity makes a method do nothing. Web view navigation is
 * not started here; it is packed into a UrlParam and handed to the NavigatorService that
 * ServiceFactory returns.
 */
package com.ali.user.mobile.icbu.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ali.user.mobile.icbu.login.ui.AliUserEmailLoginActivity;
import com.ali.user.mobile.icbu.login.ui.AliUserLoginActivity;
import com.ali.user.mobile.icbu.register.ui.countrylist.AliUserRegisterCountryListActivity;
import com.ali.user.mobile.icbu.register.ui.form.AliUserRegisterActivity;
import com.ali.user.mobile.icbu.register.ui.form.AliUserRegisterStep2;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.model.SNSSignInAccount;
import com.ali.user.mobile.model.UrlParam;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.ali.user.mobile.service.NavigatorService;
import com.ali.user.mobile.service.ServiceFactory;

/**
 * 页面跳转
 */

public class NavigatorManager {
    /**
     * volatile so that a thread reading a non-null reference outside the lock also sees a fully
     * constructed instance under double-checked locking.
     */
    private static volatile NavigatorManager navigatorManager;

    private NavigatorManager(){

    }

    /**
     * The first check skips locking once the instance exists; the second check inside the lock
     * stops two threads that both saw null from each creating one.
     */
    public static NavigatorManager getInstance(){
        if (navigatorManager == null){
            synchronized (NavigatorManager.class){
                if (navigatorManager == null){
                    navigatorManager = new NavigatorManager();
                }
            }
        }
        return navigatorManager;
    }

    /**
     * 跳转解绑/绑定页面
     */
    public void navToChangeBindPage(Activity activity, Bundle bundle, boolean isMember){
        if (activity != null) {
            Intent bindIntent = AliUserLoginActivity.getCallingIntent(activity, isMember);
            if (bundle != null) {
                bindIntent.putExtras(bundle);
                activity.startActivity(bindIntent);
            }
        }
    }


    /**
     * 跳转国家编码页面
     */
    public void navToCountryListPage(Activity activity, boolean isMember){
        if (activity != null) {
            // Started for a result with request code 1992, so the calling activity receives the
            // outcome in its onActivityResult under that code.
            activity.startActivityForResult(AliUserRegisterCountryListActivity.getCallingIntent(activity, isMember), 1992);
        }
    }

    /**
     * 跳转邮箱登录页面
     */
    public void navToEmailLoginPage(Context context, String param, String source){
        if (context != null) {
            Intent intent = AliUserEmailLoginActivity.getCallingIntent(context, param, source);
            // Android requires the new-task flag when an activity is started from a context that
            // is not an Activity.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Any Throwable from startActivity is caught and dropped, leaving the user on the
            // current screen.
            try {
                context.startActivity(intent);
            } catch (Throwable throwable) {

            }
        }
    }

    /**
     * 切换账号，进入登录页面
     */
    public void navToLoginHome(Activity activity){
        // A finishing activity is skipped, so no page is launched from a screen that is already
        // going away.
        if (activity != null && !activity.isFinishing()) {
            // Inside the login activity itself, it goes back to its home state in place instead of
            // stacking a second login activity.
            if (activity instanceof AliUserLoginActivity) {
                ((AliUserLoginActivity) activity).returnToLoginHome();
            } else {
                // launchGuideFragment is put as an empty string; the agreement flag is carried
                // over only if the current intent has it, so an absent flag stays absent rather
                // than becoming false.
                Bundle data = new Bundle();
                data.putString("launchGuideFragment", "");
                Intent intent = activity.getIntent();
                if (intent != null) {
                    if (intent.hasExtra("loginAgreementAccepted")) {
                        data.putBoolean("loginAgreementAccepted", intent.getBooleanExtra("loginAgreementAccepted", false));
                    }
                }
                // Starts the login page with no login parameter string and then finishes the
                // current activity, so the login page takes its place.
                navToLoginPage(activity, data, null, false);
                activity.finish();
            }
        }
    }

    /**
     * 跳转登录页面
     */
    public void navToLoginPage(Context context, String source, boolean isMember){
        // Forwards source as the login parameter string, with no extras bundle.
        navToLoginPage(context,null,source, isMember);
    }

    /**
     * 跳转注册页面
     */
    public void navToRegisterPage(Context context, SNSSignInAccount snsAccount){
        if (context != null) {
            Intent intent = AliUserRegisterActivity.getCallingIntent(context, snsAccount);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (Throwable throwable) {

            }
        }
    }

    /**
     * 跳转注册页面2
     */
    public void navToRegisterStep2Page(Context context, String source, Intent intent){
        if (context != null) {
            // Extras of the given intent are reused when present, otherwise an empty bundle is
            // used; PARAM_TAG then records the source. The intent parameter is reassigned to the
            // one built for the second step, so the caller's own intent is never started.
            Bundle bundle = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
            bundle.putString("PARAM_TAG", source);
            intent = AliUserRegisterStep2.createIntent(context, bundle);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (Throwable throwable) {

            }
        }
    }

    /**
     * 跳转注册页面
     */
    public void navToRegisterTargetPage(Context context, String source, Intent intent){
        if (context != null) {
            // Same bundle handling as the second step, but the bundle goes to the registration
            // form's factory.
            Bundle bundle = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
            bundle.putString("PARAM_TAG", source);
            intent = AliUserRegisterActivity.getCallingIntent(context, bundle);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (Throwable throwable) {

            }
        }
    }

    /**
     * 跳转短信验证码登录页面
     */
    public void navToSmsLoginPage(Context context, Bundle bundle,String loginAccount){
        if (context != null) {
            Intent intent = AliUserLoginActivity.getSmsLoginCallingIntent(context,loginAccount);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Caller extras are added after the ones the factory set, and putExtras overwrites
            // keys with the same name, so the bundle wins on any conflict.
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            // Unlike the e-mail and register routes, a failure to start here is not caught and
            // reaches the caller.
            context.startActivity(intent);
        }
    }

    public void navToWebViewPage(Activity activity, String url, LoginParam loginParam,
                                 LoginReturnData loginReturnData){
        // Copies the token, login type, SNS and scene fields and keeps the whole LoginParam; with
        // a null loginParam only url, requestCode and loginId can be filled.
        UrlParam urlParam = new UrlParam();
        urlParam.url = url;
      
        if (loginParam != null) {
            urlParam.tokenType = loginParam.tokenType;
            urlParam.isFromAccount = loginParam.isFromAccount;
            urlParam.loginType = loginParam.loginType;
            urlParam.snsToken = loginParam.snsToken;
            urlParam.snsType = loginParam.snsType;
            urlParam.scene = loginParam.scene;
            urlParam.token = loginParam.token;
            urlParam.loginParam = loginParam;
        }
        
        urlParam.requestCode = 257;
        // loginId prefers showLoginId from the server reply and otherwise uses a non-empty
        // loginAccount. For example, showLoginId null and loginAccount "user01" gives "user01";
        // with neither, loginId stays unset.
        if (loginReturnData != null && loginReturnData.showLoginId != null) {
            urlParam.loginId = loginReturnData.showLoginId;
        } else if (loginParam != null && !TextUtils.isEmpty(loginParam.loginAccount)) {
            urlParam.loginId = loginParam.loginAccount;
        }

        // If ServiceFactory returns no NavigatorService, nothing is started.
        NavigatorService navigatorService = ServiceFactory.getService(NavigatorService.class);
        if (navigatorService != null) {
            navigatorService.startWebViewForResult(activity, urlParam);
        }
    }

    /**
     * 跳转登录页面
     */
    public void navToLoginPage(Context context, Bundle bundle, String loginParam, boolean isFrom){
        if (context != null) {
            Intent intent = AliUserLoginActivity.getCallingIntent(context, loginParam, isFrom);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            if (bundle != null) {
                intent.putExtras(bundle);
            }

            // A failure to start is not caught here and propagates to the caller.
            context.startActivity(intent);
        }
    }

    /**
     * 跳转注册页面
     */
    public void navToRegisterPage(Context context, Bundle bundle, SNSSignInAccount snsSignInAccount){
        if (context != null) {
            Intent intent = AliUserRegisterActivity.getCallingIntent(context, snsSignInAccount);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // Bundle extras are added after the SNS account extras set by the factory and
            // overwrite any key they share.
            if (bundle != null) {
                intent.putExtras(bundle);
            }

            try {
                context.startActivity(intent);
            } catch (Throwable throwable) {

            }
        }
    }

}

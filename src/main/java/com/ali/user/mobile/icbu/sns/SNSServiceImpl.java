/*
 * Routes social sign-in outcomes to the UI, with one set of handlers for a Fragment host and
 * another for an Activity host. Fragment handlers act through the fragment itself when it
 * implements SNSLoginCallback or is one of the login or guide fragments. Activity handlers mostly
 * build a LoginParam or Bundle and navigate through NavigatorManager. Payloads that arrive as JSON
 * strings, such as account info and rebind data, are parsed with fastjson before use. The class
 * keeps no fields, so each call stands on its own.
 */
package com.ali.user.mobile.icbu.sns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.ali.user.mobile.base.helper.BroadCastHelper;
import com.ali.user.mobile.base.helper.LoginDataHelper;
import com.ali.user.mobile.helper.ActivityUIHelper;
import com.ali.user.mobile.icbu.login.ui.AliUserLoginActivity;
import com.ali.user.mobile.icbu.login.ui.AliUserLoginFragment;
import com.ali.user.mobile.icbu.login.ui.BaseGuideFragment;
import com.ali.user.mobile.icbu.login.ui.SNSLoginCallback;
import com.ali.user.mobile.icbu.navigation.NavigatorManager;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.model.SNSSignInAccount;
import com.ali.user.mobile.model.UrlParam;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.ali.user.mobile.rpc.login.model.SNSReturnData;
import com.ali.user.mobile.service.SNSService;
import com.ali.user.mobile.service.ServiceFactory;
import com.ali.user.mobile.utils.ResourceUtil;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class SNSServiceImpl implements SNSService {

    @Override
    public void showLoading(Fragment fragment) {
        // Fragments that do not implement SNSLoginCallback get no loading indicator;
        // dismissLoading and toast use the same test.
        if (fragment != null && fragment instanceof SNSLoginCallback) {
            ((SNSLoginCallback) fragment).showLoading();
        }
    }

    @Override
    public void dismissLoading(Fragment fragment) {
        if (fragment != null && fragment instanceof SNSLoginCallback) {
            ((SNSLoginCallback) fragment).dismissLoading();
        }
    }

    @Override
    public void toast(Fragment fragment, String text) {
        if (fragment != null && fragment instanceof SNSLoginCallback) {
            ((SNSLoginCallback) fragment).toast(text, 0);
        }
    }

    @Override
    public void onLoginSuccess(Fragment fragment, SNSSignInAccount snsAccount,
                               RpcResponse<LoginReturnData> rpcResponse) {
        // A fragment that is not a callback host, including a null one, falls through to saving
        // the login data directly, as the Activity variant does; on that path rpcResponse and its
        // returnValue must be non-null.
        if (fragment instanceof SNSLoginCallback) {
            ((SNSLoginCallback) fragment).onSuccess(snsAccount != null ? snsAccount.snsType : null, rpcResponse);
        } else {
            // loginType is added only when an account is given, so a null account saves with an
            // empty property map.
            Map<String, String> properties = new HashMap<String, String>();
            if (snsAccount != null) {
                properties.put("loginType", snsAccount.snsType);
            }
            LoginDataHelper.saveLoginData(rpcResponse.returnValue, properties);
        }
    }

    @Override
    public void onSMSLogin(Fragment fragment, String token) {

    }

    @Override
    public void onTokenLogin(Fragment fragment, String token, String userId) {

    }

    @Override
    public void onFastRegOrLoginBind(Fragment fragment, String targetToken, String snsType, String email) {

    }

    @Override
    public void onLoginBind(Fragment fragment, String token, String hid, String email, String snsType) {
        // A login fragment already on screen is switched into SNS bind mode in place: the token
        // and type are stored, SNS-specific hiding is applied and smart lock is turned off.
        if (fragment != null && fragment instanceof AliUserLoginFragment) {
            AliUserLoginFragment userLoginFragment = (AliUserLoginFragment) fragment;
            userLoginFragment.setSnsToken(token, snsType);
            userLoginFragment.hideForSNS();
            userLoginFragment.setSmartLockEnabled(false);
        } else if (fragment instanceof BaseGuideFragment) {
            // From the guide screen the host must be an AliUserLoginActivity or the cast throws; a
            // null fragment returned from the swap leaves the bind step undone.
            AliUserLoginFragment userLoginFragment = ((AliUserLoginActivity)fragment.getActivity()).gotoLoginFragmentFromGuide();
            if(userLoginFragment != null){
                userLoginFragment.setSnsToken(token, snsType);
                userLoginFragment.hideForSNS();
                userLoginFragment.setSmartLockEnabled(false);
            }
        }
    }

    @Override
    public void onRegBind(Fragment fragment, String accountJson) {
        // The fragment must be non-null and attached, since its activity is used without a check.
        SNSSignInAccount accountInfo = JSON.parseObject(accountJson, SNSSignInAccount.class);
        NavigatorManager.getInstance().navToRegisterPage(fragment.getActivity(), accountInfo);
    }

    @Override
    public void onRebind(Fragment fragment, String email, String snsToken, String geeTestChallenge) {
        // Only login or guide fragments that are still attached are handled; any other fragment
        // makes this call do nothing.
        if ((fragment instanceof AliUserLoginFragment || fragment instanceof BaseGuideFragment) && fragment.getActivity() != null) {
            // The email parameter carries a JSON object, not a bare address; the email and snsType
            // are read out of it.
            SNSReturnData data = JSON.parseObject(email, SNSReturnData.class);
            if (data != null) {
                Intent intent = new Intent();
                intent.putExtra("sns_token", snsToken);
                intent.putExtra("email", data.email);
                intent.putExtra("sns_type", data.snsType);
                ((AliUserLoginActivity)fragment.getActivity()).openChangeBindFragment(intent);
            } else {
                // The toast goes through ServiceFactory, so whichever SNSService is registered
                // shows it; a failure broadcast with code 703 carries the challenge value.
                ServiceFactory.getService(SNSService.class).toast(fragment, ResourceUtil.getStringById("aliuser_network_error"));
                BroadCastHelper.sendLoginFailBroadcast("703", geeTestChallenge);
            }
        }
    }

    @Override
    public void onH5(Fragment fragment, RpcResponse<LoginReturnData> response, UrlParam param) {
        // response and its returnValue are read before any null check, so both must be non-null; a
        // blank h5Url skips navigation.
        String url = response.returnValue.h5Url;
        if (fragment != null && fragment.getActivity() != null && !TextUtils.isEmpty(url)) {
            LoginParam loginParam = new LoginParam();
            loginParam.token = response.returnValue.token;
            loginParam.scene = response.returnValue.scene;
            // The web page gets the server token and scene tagged as an SNS token, plus the SNS
            // type from the URL parameters when they are given.
            loginParam.tokenType = "SNS";
            if (param != null) {
                loginParam.snsType = param.snsType;
            }
            NavigatorManager.getInstance().navToWebViewPage(fragment.getActivity(), url, loginParam, response.returnValue);
        }
    }

    @Override
    public void onError(Fragment fragment, RpcResponse<LoginReturnData> response) {

    }

    @Override
    public void onToast(Fragment fragment, RpcResponse<LoginReturnData> response) {
        if (fragment != null) {
            // response must be non-null whenever a fragment is passed, and its message is shown
            // unchanged.
            String text = response.message;
            if (fragment instanceof SNSLoginCallback) {
                ((SNSLoginCallback) fragment).toast(text, 0);
            }
        }
    }

    @Override
    public void showLoading(Activity activity) {

    }

    @Override
    public void dismissLoading(Activity activity) {

    }

    @Override
    public void toast(Activity activity, String text) {
        // Empty text is dropped instead of showing a blank toast.
        if (activity != null && !TextUtils.isEmpty(text)) {
            ActivityUIHelper uiHelper = new ActivityUIHelper(activity);
            uiHelper.toast(activity, text, 0);
        }
    }

    @Override
    public void onSMSLogin(Activity activity, String token) {

    }

    @Override
    public void onTokenLogin(Activity activity, String token) {

    }

    @Override
    public void onFastRegOrLoginBind(Activity activity, String targetToken, String snsType, String email) {

    }

    @Override
    public void onLoginBind(Activity activity, String token, String hid, String email, String snsType) {
        // A blank token skips navigation entirely.
        if (activity != null && !TextUtils.isEmpty(token)) {
            LoginParam loginParam = new LoginParam();
            loginParam.snsToken = token;
            // The login page opens in SNS bind mode with site 29, and the parameters travel to it
            // as a JSON string.
            loginParam.loginSite = 29;
            loginParam.isFromSNS = true;
            loginParam.isInBindMode = true;
            if (!TextUtils.isEmpty(snsType)) {
                loginParam.snsType = snsType;
            }
            NavigatorManager.getInstance().navToLoginPage(activity, JSON.toJSONString(loginParam), true);
        }
    }

    @Override
    public void onRebind(Activity activity, String email, String snsToken, String geeTestChallenge) {
        // Unlike the fragment variant there is no host check; a successful parse goes straight to
        // the change-bind page.
        SNSReturnData data = JSON.parseObject(email, SNSReturnData.class);
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putString("sns_token", snsToken);
            bundle.putString("email", data.email);
            bundle.putString("sns_type", data.snsType);
            NavigatorManager.getInstance().navToChangeBindPage(activity, bundle, true);
        } else {
            ServiceFactory.getService(SNSService.class).toast(activity, ResourceUtil.getStringById("aliuser_network_error"));
            BroadCastHelper.sendLoginFailBroadcast("703", geeTestChallenge);
        }
    }

    @Override
    public void onRegBind(Activity activity, String accountJson) {
        SNSSignInAccount accountInfo = JSON.parseObject(accountJson, SNSSignInAccount.class);
        NavigatorManager.getInstance().navToRegisterPage(activity, accountInfo);
    }

    @Override
    public void onLoginSuccess(Activity activity, SNSSignInAccount snsAcount,
                               RpcResponse<LoginReturnData> rpcResponse) {
        // For an Activity host the login data is always saved here; rpcResponse must be non-null.
        Map<String, String> properties = new HashMap<String, String>();
        if (snsAcount != null) {
            properties.put("loginType", snsAcount.snsType);
        }
        LoginDataHelper.saveLoginData(rpcResponse.returnValue, properties);
    }

    public void onH5(Activity activity, RpcResponse<LoginReturnData> response) {
        String url = response.returnValue.h5Url;
        if (activity != null && !TextUtils.isEmpty(url)) {
            LoginParam loginParam = new LoginParam();
            loginParam.tokenType = "SNS";
            NavigatorManager.getInstance().navToWebViewPage(activity, url, loginParam, response.returnValue);
        }
    }

    @Override
    public void onH5(Activity activity, RpcResponse<LoginReturnData> response, UrlParam param) {
        String url = response.returnValue.h5Url;
        if (activity != null && !TextUtils.isEmpty(url)) {
            LoginParam loginParam = new LoginParam();
            loginParam.token = response.returnValue.token;
            loginParam.scene = response.returnValue.scene;
            loginParam.tokenType = "SNS";
            if (param != null) {
                loginParam.snsType = param.snsType;
            }
            NavigatorManager.getInstance().navToWebViewPage(activity, url, loginParam, response.returnValue);
        }
    }

    @Override
    public void onError(Activity activity, RpcResponse<LoginReturnData> response) {

    }

    @Override
    public void onToast(Activity activity, RpcResponse<LoginReturnData> response) {

    }
}

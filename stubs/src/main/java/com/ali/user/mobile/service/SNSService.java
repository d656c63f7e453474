// Stand-in for the login SDK's SNSService: what the app does with a social sign-in's progress and
// outcome on the page that started it (the app's SNSServiceImpl implements it).
package com.ali.user.mobile.service;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.ali.user.mobile.model.SNSSignInAccount;
import com.ali.user.mobile.model.UrlParam;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;

public interface SNSService {
    void showLoading(Fragment fragment);
    void dismissLoading(Fragment fragment);
    void toast(Fragment fragment, String text);
    void onLoginSuccess(Fragment fragment, SNSSignInAccount account, RpcResponse<LoginReturnData> response);
    void onSMSLogin(Fragment fragment, String token);
    void onTokenLogin(Fragment fragment, String token, String userId);
    void onFastRegOrLoginBind(Fragment fragment, String targetToken, String snsType, String email);
    void onLoginBind(Fragment fragment, String token, String hid, String email, String snsType);
    void onRegBind(Fragment fragment, String accountJson);
    void onRebind(Fragment fragment, String email, String snsToken, String challenge);
    void onH5(Fragment fragment, RpcResponse<LoginReturnData> response, UrlParam param);
    void onError(Fragment fragment, RpcResponse<LoginReturnData> response);
    void onToast(Fragment fragment, RpcResponse<LoginReturnData> response);

    void showLoading(Activity activity);
    void dismissLoading(Activity activity);
    void toast(Activity activity, String text);
    void onLoginSuccess(Activity activity, SNSSignInAccount account, RpcResponse<LoginReturnData> response);
    void onSMSLogin(Activity activity, String token);
    void onTokenLogin(Activity activity, String token);
    void onFastRegOrLoginBind(Activity activity, String targetToken, String snsType, String email);
    void onLoginBind(Activity activity, String token, String hid, String email, String snsType);
    void onRegBind(Activity activity, String accountJson);
    void onRebind(Activity activity, String email, String snsToken, String challenge);
    void onH5(Activity activity, RpcResponse<LoginReturnData> response, UrlParam param);
    void onError(Activity activity, RpcResponse<LoginReturnData> response);
    void onToast(Activity activity, RpcResponse<LoginReturnData> response);
}

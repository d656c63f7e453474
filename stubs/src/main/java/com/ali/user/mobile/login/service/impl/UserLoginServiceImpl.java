// Stand-in for the login SDK's UserLoginServiceImpl: the account login RPCs, sent through the mtop
// client (mtopsdk.*) to the app's login APIs: password login (account = e-mail), e-mail code
// (apply a token for the e-mail, then send the code; the token comes back as "emailSid") and code
// login, and token login (a one-time login token with its type, the token-login API being a name of
// this build's own). Runs off the main thread and calls back on it: responseCode 200 ends in onSuccess with the
// session JSON as LoginReturnData.data (actionType SUCCESS), another code in onError with that
// code and message (actionType TOAST; the answer's codeGroup and extMap, e.g. "pwdCanOther" with the
// other channels, are kept), a failed call in onSystemError.
package com.ali.user.mobile.login.service.impl;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ali.user.mobile.callback.RpcRequestCallback;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.ali.user.mobile.security.SecurityGuardManagerWraper;
import com.alibaba.fastjson.JSON;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;

public class UserLoginServiceImpl {
    static final String PASSWORD_LOGIN = "mtop.alibaba.intl.buyeragent.user.app.password.login";
    static final String APPLY_TOKEN = "mtop.alibaba.intl.buyeragent.user.app.integrated.apply.token";
    static final String CAPTCHA_SEND = "mtop.alibaba.intl.buyeragent.user.app.integrated.captcha.send";
    static final String CAPTCHA_LOGIN = "mtop.alibaba.intl.buyeragent.user.app.integrated.captcha.login";
    static final String TOKEN_LOGIN = "mtop.alibaba.intl.buyeragent.user.app.token.login";
    private static final int OK = 200;

    private static final UserLoginServiceImpl INSTANCE = new UserLoginServiceImpl();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static UserLoginServiceImpl getInstance() {
        return INSTANCE;
    }

    public void unifyLogin(final LoginParam param, final RpcRequestCallback callback) {
        new Thread(() -> {
            Map<String, String> args = new HashMap<>();
            String api;
            if (param.isEmailLogin && !TextUtils.isEmpty(param.emailCode)) {
                api = CAPTCHA_LOGIN;
                args.put("token", param.emailSid);
                args.put("captcha", param.emailCode);
            } else {
                api = PASSWORD_LOGIN;
                args.put("email", param.loginAccount);
                args.put("password", param.loginPassword);
            }
            args.put("deviceType", "android");
            args.put("riskControlInfo", JSON.toJSONString(SecurityGuardManagerWraper.buildWSecurityData()));
            JSONObject data = call(api, args);
            RpcResponse<LoginReturnData> response = response(data);
            if (response.responseCode == OK) {
                response.returnValue.data = data.optString("data", null);
                response.returnValue.showLoginId = param.loginAccount;
            }
            deliver(data, response, callback);
        }, "login-rpc").start();
    }

    public void loginByToken(final LoginParam param, final RpcRequestCallback callback) {
        new Thread(() -> {
            Map<String, String> args = new HashMap<>();
            args.put("token", param.token);
            args.put("tokenType", param.tokenType);
            args.put("deviceType", "android");
            JSONObject data = call(TOKEN_LOGIN, args);
            RpcResponse<LoginReturnData> response = response(data);
            if (response.responseCode == OK) {
                response.returnValue.data = data.optString("data", null);
            }
            deliver(data, response, callback);
        }, "login-rpc").start();
    }

    public void sendEmailCode(final LoginParam param, final RpcRequestCallback callback) {
        new Thread(() -> {
            Map<String, String> args = new HashMap<>();
            args.put("email", param.loginAccount);
            JSONObject data = call(APPLY_TOKEN, args);
            RpcResponse<LoginReturnData> response = response(data);
            if (response.responseCode == OK) {
                JSONObject inner = data.optJSONObject("data");
                String token = inner == null ? null : inner.optString("token", null);
                args.clear();
                args.put("token", token);
                data = call(CAPTCHA_SEND, args);
                response = response(data);
                if (response.responseCode == OK) {
                    response.returnValue.extMap = new HashMap<>();
                    response.returnValue.extMap.put("emailSid", token);
                    response.returnValue.extMap.put("maskEmail", mask(param.loginAccount));
                }
            }
            deliver(data, response, callback);
        }, "login-rpc").start();
    }

    private void deliver(JSONObject data, RpcResponse<LoginReturnData> response, RpcRequestCallback callback) {
        main.post(() -> {
            if (data == null) {
                callback.onSystemError(response);
            } else if (response.responseCode == OK) {
                callback.onSuccess(response);
            } else {
                callback.onError(response);
            }
        });
    }

    private static RpcResponse<LoginReturnData> response(JSONObject data) {
        RpcResponse<LoginReturnData> response = new RpcResponse<>();
        response.returnValue = new LoginReturnData();
        if (data == null) {
            response.code = -1;
            return response;
        }
        response.responseCode = data.optInt("responseCode");
        response.code = response.responseCode;
        response.responseMsg = data.optString("responseMsg", null);
        response.message = response.responseMsg;
        response.actionType = response.responseCode == OK ? "SUCCESS" : "TOAST";
        response.codeGroup = data.optString("codeGroup", null);
        JSONObject ext = data.optJSONObject("extMap");
        if (ext != null) {
            response.returnValue.extMap = new HashMap<>();
            for (java.util.Iterator<String> keys = ext.keys(); keys.hasNext(); ) {
                String key = keys.next();
                response.returnValue.extMap.put(key, ext.optString(key, null));
            }
        }
        return response;
    }

    private static JSONObject call(String api, Map<String, String> args) {
        MtopRequest request = new MtopRequest();
        request.setApiName(api);
        request.setVersion("1.0");
        request.setData(JSON.toJSONString(args));
        MtopResponse response = Mtop.instance(null, null, null).build(request, null).syncRequest();
        return response != null && response.isApiSuccess() ? response.getDataJsonObject() : null;
    }

    private static String mask(String email) {
        if (email == null || email.indexOf('@') < 1) {
            return email;
        }
        int at = email.indexOf('@');
        return email.charAt(0) + "***" + email.substring(at);
    }
}

// Stand-in for the login SDK's RegisterFormPresenter (written from the register form's calls): sends
// the form's registration (the e-mail verified by the register code with the verify's sessionId,
// password, names, country; for a social account its platform and the platform's user id) through
// the mtop client to the register API (MemberApis.REGISTER, a name of the stand-in's own), off the
// main thread, and answers the form on the main thread:
// responseCode 200 -> onRegisterSuccess (the social type, the param), another code -> onRegisterFail
// with that code as the step code and its message, a failed call -> onRegisterFail with no message.
package com.ali.user.mobile.icbu.register.presenter;

import android.os.Handler;
import android.os.Looper;

import com.ali.user.mobile.icbu.register.ui.form.RegisterFormView;
import com.ali.user.mobile.model.OceanRegisterParam;
import com.alibaba.fastjson.JSON;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;
import stubs.gateway.MemberApis;

public class RegisterFormPresenter {

    public static final int STEP_REGISTER = 100001;
    private static final int OK = 200;

    private RegisterFormView view;
    private final Handler main = new Handler(Looper.getMainLooper());

    public RegisterFormPresenter(RegisterFormView view) {
        this.view = view;
    }

    public void registerWithEmailVerified(final OceanRegisterParam param) {
        new Thread(() -> {
            Map<String, String> args = new HashMap<>();
            args.put("email", param.email);
            args.put("sessionId", param.sessionId);
            args.put("password", param.password);
            args.put("firstName", param.firstName);
            args.put("lastName", param.lastName);
            args.put("countryCode", param.countryCode);
            args.put("thirdType", param.thirdType);
            args.put("thirdUserId", param.thirdUserId);
            args.put("deviceType", "android");
            JSONObject data = call(args);
            main.post(() -> {
                RegisterFormView v = view;
                if (v == null || !v.isActive()) {
                    return;
                }
                if (data == null) {
                    v.onRegisterFail(STEP_REGISTER, null);
                } else if (data.optInt("responseCode") == OK) {
                    v.onRegisterSuccess(param.thirdType, param);
                } else {
                    v.onRegisterFail(data.optInt("responseCode"), data.optString("responseMsg", null));
                }
            });
        }, "register-rpc").start();
    }

    public void onDestory() {
        view = null;
    }

    private static JSONObject call(Map<String, String> args) {
        MtopRequest request = new MtopRequest();
        request.setApiName(MemberApis.REGISTER);
        request.setVersion("1.0");
        request.setData(JSON.toJSONString(args));
        MtopResponse response = Mtop.instance(null, null, null).build(request, null).syncRequest();
        return response != null && response.isApiSuccess() ? response.getDataJsonObject() : null;
    }
}

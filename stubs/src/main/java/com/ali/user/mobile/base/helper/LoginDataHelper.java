// Stand-in for the login SDK's LoginDataHelper: takes a login answer into the session keeper
// (com.taobao.login4android.Login). The session is the answer's "data" JSON, or, for the SNS login,
// its sid/aliId/nickName/email fields. A kept session records the login type ("login_type" in the
// SDK's preferences), adds the account to this device's login history and sends the login-success
// broadcast; an answer without a session is refused.
package com.ali.user.mobile.base.helper;

import android.content.Context;
import android.text.TextUtils;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.rpc.HistoryAccount;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.ali.user.mobile.security.SecurityGuardManagerWraper;
import com.ali.user.mobile.utils.SharedPreferencesUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.login4android.Login;
import com.taobao.login4android.broadcast.LoginAction;
import com.taobao.login4android.constants.LoginStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LoginDataHelper {

    public static boolean processLoginReturnData(boolean autoLogin, LoginReturnData data, Map<String, String> params) {
        if (data == null) {
            return false;
        }
        String session = data.data;
        if (TextUtils.isEmpty(session) && !TextUtils.isEmpty(data.sid)) {
            JSONObject json = new JSONObject();
            json.put("sid", data.sid);
            json.put("userId", data.aliId);
            json.put("nick", data.nickName);
            json.put("email", data.email);
            session = json.toJSONString();
        }
        if (!Login.setSession(session)) {
            return false;
        }
        Context context = DataProviderFactory.getApplicationContext();
        String loginType = params == null ? null : params.get("loginType");
        if (!TextUtils.isEmpty(loginType)) {
            SharedPreferencesUtil.saveData(context, "login_type", loginType);
        }
        HistoryAccount account = new HistoryAccount();
        account.userId = Login.getUserId();
        account.email = Login.getEmail();
        account.userInputName = !TextUtils.isEmpty(data.showLoginId) ? data.showLoginId : Login.getEmail();
        SecurityGuardManagerWraper.putLoginHistory(account);
        BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_LOGIN_SUCCESS, false, 0, "", params);
        return true;
    }

    /** Takes the answer as processLoginReturnData does and, when it was kept, tells the login
     * pages ("com.ali.user.sdk.login.SUCCESS"), as the password login's presenter does itself. */
    public static void saveLoginData(LoginReturnData data, Map<String, String> params) {
        if (processLoginReturnData(false, data, params)) {
            BroadCastHelper.sendLocalBroadCast(new android.content.Intent("com.ali.user.sdk.login.SUCCESS"));
        }
    }

    /** The session's expiry on this device's clock: the answer's lifetime (expires - loginTime, in
     * seconds) from now; the answer's value when it gives no login time. */
    public static long adjustSessionExpireTime(long expires, long loginTime) {
        if (expires <= 0 || loginTime <= 0) {
            return expires;
        }
        return System.currentTimeMillis() / 1000 + (expires - loginTime);
    }

    /** Moves a social platform to the front (or the end) of the sign-in order. */
    public static void adjustSnsList(String platform, boolean toFront) {
        if (TextUtils.isEmpty(platform)) {
            return;
        }
        String[] current = LoginStatus.snsList != null ? LoginStatus.snsList : LoginStatus.defaultList;
        List<String> list = new ArrayList<>(Arrays.asList(current));
        String key = platform.toLowerCase();
        if (!list.remove(key)) {
            return;
        }
        if (toFront) {
            list.add(0, key);
        } else {
            list.add(key);
        }
        LoginStatus.snsList = list.toArray(new String[0]);
    }
}

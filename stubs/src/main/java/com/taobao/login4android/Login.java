// Stand-in for the login SDK's Login facade (com.taobao.login4android.Login): keeps the session a
// login answered (sid, user id, nick, email) in memory, hands it to the mtop client so calls carry
// it, and drops it on logout. login(true, ...) without a session opens the sign-in page through the
// app's NavigatorService (openLoginPage, with the caller's extras), navByScene its account-center
// page; there is no sign-in server here: sessions come from the app's own login APIs.
package com.taobao.login4android;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.service.NavigatorService;
import com.ali.user.mobile.service.ServiceFactory;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import mtopsdk.mtop.intf.Mtop;

public class Login {

    private static final String MTOP_ACCOUNT = "havana";

    private static volatile String sid;
    private static volatile String userId;
    private static volatile String nick;
    private static volatile String email;

    /** Takes the session JSON of a login answer; returns false when it holds no sid and user. */
    public static synchronized boolean setSession(String sessionJson) {
        JSONObject session = TextUtils.isEmpty(sessionJson) ? null : JSON.parseObject(sessionJson);
        if (session == null || TextUtils.isEmpty(session.getString("sid")) || TextUtils.isEmpty(session.getString("userId"))) {
            return false;
        }
        sid = session.getString("sid");
        userId = session.getString("userId");
        nick = session.getString("nick");
        email = session.getString("email");
        Mtop.instance(null, null, null).registerMultiAccountSession(MTOP_ACCOUNT, sid, userId);
        return true;
    }

    public static String getSid() {
        return sid;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getNick() {
        return nick;
    }

    public static String getEmail() {
        return email;
    }

    public static boolean checkSessionValid() {
        return !TextUtils.isEmpty(sid) && !TextUtils.isEmpty(userId);
    }

    public static synchronized void logout() {
        sid = null;
        userId = null;
        nick = null;
        email = null;
        Mtop.instance(null, null, null).logoutMultiAccountSession(MTOP_ACCOUNT);
    }

    public static void login(boolean showUI) {
        login(showUI, null);
    }

    public static void login(boolean showUI, Bundle bundle) {
        NavigatorService navigator = ServiceFactory.getService(NavigatorService.class);
        if (showUI && navigator != null && !checkSessionValid()) {
            navigator.openLoginPage(DataProviderFactory.getApplicationContext(), null, bundle);
        }
    }

    public static void navByScene(Context context, String scene) {
        NavigatorService navigator = ServiceFactory.getService(NavigatorService.class);
        if (navigator != null) {
            navigator.navToAccountCenterPage(context, scene);
        }
    }
}

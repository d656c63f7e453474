// Stand-in for the login SDK's Login facade (com.taobao.login4android.Login): keeps the session a
// login answered (sid, user id, nick, email) in memory, hands it to the mtop client so calls carry
// it, and drops it on logout. login() opens the sign-in page through the handler the app installs
// (setLoginUi); there is no sign-in server here: sessions come from the app's own login APIs.
package com.taobao.login4android;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import mtopsdk.mtop.intf.Mtop;

public class Login {

    /** Opens the sign-in page; set by whoever shows it. */
    public interface LoginUi {
        void open(boolean showUI, Bundle bundle);

        void navByScene(Context context, String scene);
    }

    private static final String MTOP_ACCOUNT = "havana";

    private static volatile String sid;
    private static volatile String userId;
    private static volatile String nick;
    private static volatile String email;
    private static volatile LoginUi loginUi;

    public static void setLoginUi(LoginUi ui) {
        loginUi = ui;
    }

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
        LoginUi ui = loginUi;
        if (ui != null && !checkSessionValid()) {
            ui.open(showUI, bundle);
        }
    }

    public static void navByScene(Context context, String scene) {
        LoginUi ui = loginUi;
        if (ui != null) {
            ui.navByScene(context, scene);
        }
    }
}

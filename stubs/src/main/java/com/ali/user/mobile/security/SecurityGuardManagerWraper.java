// Stand-in for the login SDK's SecurityGuardManagerWraper: the risk-control data sent with a
// login. There is no security guard here: only the device's model, OS version and time are sent.
// It also keeps this device's login history (accounts signed in before, the last one current) in
// the SDK's preferences.
package com.ali.user.mobile.security;

import android.os.Build;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.rpc.HistoryAccount;
import com.ali.user.mobile.rpc.LoginHistory;
import com.ali.user.mobile.utils.SharedPreferencesUtil;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class SecurityGuardManagerWraper {
    public static Map<String, String> buildWSecurityData() {
        Map<String, String> data = new HashMap<>();
        data.put("model", Build.MODEL);
        data.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        data.put("t", String.valueOf(System.currentTimeMillis()));
        return data;
    }

    private static final String HISTORY_KEY = "login_history";

    public static synchronized LoginHistory getLoginHistory() {
        String json = (String) SharedPreferencesUtil.getData(DataProviderFactory.getApplicationContext(), HISTORY_KEY, "");
        LoginHistory history = json == null || json.isEmpty() ? null : JSON.parseObject(json, LoginHistory.class);
        return history != null ? history : new LoginHistory();
    }

    public static boolean hasHistoryAccounts() {
        LoginHistory history = getLoginHistory();
        return history.accountHistory != null && !history.accountHistory.isEmpty();
    }

    /** The history account signed in with this name (typed name or e-mail), or null. */
    public static HistoryAccount matchHistoryAccount(String loginAccount) {
        if (loginAccount == null) {
            return null;
        }
        for (HistoryAccount account : getLoginHistory().accountHistory) {
            if (loginAccount.equalsIgnoreCase(account.userInputName) || loginAccount.equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    public static synchronized void removeHistoryAccount(HistoryAccount account) {
        if (account == null) {
            return;
        }
        LoginHistory history = getLoginHistory();
        history.accountHistory.removeIf(a -> a.userId != null && a.userId.equals(account.userId));
        history.index = history.accountHistory.size() - 1;
        SharedPreferencesUtil.saveData(DataProviderFactory.getApplicationContext(), HISTORY_KEY, JSON.toJSONString(history));
    }

    /** Adds (or moves) the account to the end of the history and makes it the current one. */
    public static synchronized void putLoginHistory(HistoryAccount account) {
        if (account == null || account.userId == null) {
            return;
        }
        LoginHistory history = getLoginHistory();
        history.accountHistory.removeIf(a -> account.userId.equals(a.userId));
        history.accountHistory.add(account);
        history.index = history.accountHistory.size() - 1;
        SharedPreferencesUtil.saveData(DataProviderFactory.getApplicationContext(), HISTORY_KEY, JSON.toJSONString(history));
    }
}

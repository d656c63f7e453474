/*
 * Turns account login and logout notifications into the container events "user/userDidLogin" and
 * "user/userDidLogout". Each event carries the nickname as aliId and the account id as loginId.
 */
package com.alibaba.intl.android.container.event;

import java.util.HashMap;
import java.util.Map;

import unnamed.AccountListener;

public class ContainerAuthLifecycle extends AccountListener {

    @Override
    public void onAccountLogin(String nickname, String accountid, boolean isLoginSuccess) {
        // Failed logins send no event, while a logout always does.
        if(isLoginSuccess){
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("aliId", nickname);
            dataMap.put("loginId", accountid);
            ContainerEventCenter.getInstance().notifyEventHappend("user/userDidLogin", dataMap);
        }
    }

    @Override
    public void onAccountLogout(String nickname, String accountid) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("aliId", nickname);
        dataMap.put("loginId", accountid);
        ContainerEventCenter.getInstance().notifyEventHappend("user/userDidLogout", dataMap);
    }
}

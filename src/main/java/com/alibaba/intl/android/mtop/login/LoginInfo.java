package com.alibaba.intl.android.mtop.login;

/**
 * The login session that mtop calls carry.
 */
public class LoginInfo {
    public String sid;
    public String userId;

    public LoginInfo(String sid, String userId) {
        this.sid = sid;
        this.userId = userId;
    }
}

// Stand-in for the login SDK's LoginAction: the login broadcasts, sent with the constant's name as
// the intent action (see LoginBroadcastHelper).
package com.taobao.login4android.broadcast;

public enum LoginAction {
    NOTIFY_LOGIN_SUCCESS,
    NOTIFY_LOGIN_FAILED,
    NOTIFY_LOGIN_CANCEL,
    NOTIFY_LOGOUT,
    NOTIFY_SNS_ACTION,
    NOTIFY_SNS_AUTH_FAIL,
    NOTIFY_SNS_AUTH_CANCEL
}

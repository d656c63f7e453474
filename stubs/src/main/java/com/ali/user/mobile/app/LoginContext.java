// Stand-in for the login SDK's LoginContext: start times of the sign-in steps being timed
// (0 when none runs).
package com.ali.user.mobile.app;

public class LoginContext {
    public static volatile long sSingleLoginStartTime;
    public static volatile long sSSOAuthCodeStartTime;
    public static volatile long sEmailSendStartTime;
    public static volatile long sLoginRpcStartTime;
}

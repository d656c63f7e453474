// Stand-in for the login SDK's HistoryAccount: an account signed in on this device before, with
// the name the user typed to sign in.
package com.ali.user.mobile.rpc;

public class HistoryAccount {
    public String userInputName;
    public String email;
    public String userId;
    public String tokenKey;
    /** A phone account's number and country code, apart ("1-5550100" is 1 and 5550100). */
    public String partMobile;
    public String partPhoneCode;
    /** How the account signed in last (password, captcha, ...). */
    public String loginType;
}

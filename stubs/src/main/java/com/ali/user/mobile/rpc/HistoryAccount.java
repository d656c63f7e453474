// Stand-in for the login SDK's HistoryAccount: an account signed in on this device before, with
// the name the user typed to sign in.
package com.ali.user.mobile.rpc;

public class HistoryAccount {
    public String userInputName;
    public String email;
    public String userId;
    public String tokenKey;
}

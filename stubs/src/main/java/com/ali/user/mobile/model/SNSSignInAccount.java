// Stand-in for the login SDK's SNSSignInAccount: what a social sign-in hands back (platform,
// token, the account's id, names and email), then sent to the app's SNS login.
package com.ali.user.mobile.model;

public class SNSSignInAccount {
    public String snsType;
    public String token;
    public String userId;
    public String email;
    public String firstName;
    public String lastName;
    public String userPwd;
    public String credentialType;
    public boolean isEU;
}

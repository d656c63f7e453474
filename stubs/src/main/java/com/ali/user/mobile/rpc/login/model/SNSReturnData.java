// Stand-in for the login SDK's SNSReturnData: the social account's profile a SNS login answers
// when the account still has to be bound or registered.
package com.ali.user.mobile.rpc.login.model;

public class SNSReturnData {
    public String openId;
    public String email;
    public String firstName;
    public String lastName;
    public String headUrl;
    public String snsType;
}

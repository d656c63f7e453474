// Stand-in for the login SDK's SNSAppModel: a social platform the device offers, as the launch-info
// request lists it.
package com.ali.user.mobile.rpc.login.model;

public class SNSAppModel {
    public String snsAppName;
    public String installed;
    public String canAuthByH5;
}
